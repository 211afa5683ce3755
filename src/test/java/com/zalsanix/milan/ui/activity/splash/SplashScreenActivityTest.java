/*
 * Exercises the splash screen under Robolectric with a local API server. Tests turn off the
 * network or the location providers through shadows to reach each dialog. They then press a dialog
 * button, run the main looper with idle, and check the next started activity or whether the splash
 * finishes. Other tests deliver a GPS fix with simulateFix, answer the notifications prompt and
 * poll the server's recorded POST bodies for the device registration. prompts counts the
 * notifications prompts shown by their title, and this detects a fix being awaited twice.
 */
package com.zalsanix.milan.ui.activity.splash;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitLoads;
import static com.zalsanix.milan.TestApp.idle;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.simulateFix;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private final MilanApp app = app();
    /**
     * Shadowed in each test to switch providers on or off. The provider state a test needs is
     * always set inside that test.
     */
    private LocationManager lm;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void withoutNetworkTheNetworkDialogOffersOnlyExit() {
        // No active network info means no connection, which sends the splash to the network
        // dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_network_trouble), shadowOf(dialog).getTitle().toString());
        // The negative button is the only way out of this dialog. idle runs the work it posts
        // before finishing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void withoutProviderTheProviderDialogLeadsToSettingALocation() {
        // Both providers are off, so the no-provider dialog is shown instead of a wait for a fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_no_location_providers_title), shadowOf(dialog).getTitle().toString());
        // Only the start of the message is checked.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("No location provider is enabled. Milan needs your location"));
        // The neutral button skips the settings screen and goes to startup with the location
        // choice requested.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent next = nextStarted();
        assertEquals(StartupScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("OpenLocationSelect", false));
    }

    @Test
    public void aReturnFromTheLocationSettingsAndALaterOneWaitForTheFixOnce() throws Exception {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The positive button leads to the system location source settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // GPS turned on in the settings, then back; then away and back while the fix is awaited.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Mimics leaving for the settings screen and coming back. The activity restarts, receives
        // the result and only then resumes, in the order Android delivers a result before
        // onResume.
        splash.pause().stop().restart();
        shadowOf(splash.get()).receiveResult(settings, Activity.RESULT_OK, null);
        splash.resume();
        // A second leave and return while the fix is still awaited. This must not begin a second
        // wait.
        splash.pause().stop().restart().resume();
        // The fix comes only after both returns, so every wait begun so far receives it.
        simulateFix(45.4642, 9.19);

        // Waits for the first prompt. awaitLoads and idle then give any duplicate wait time to
        // produce a second prompt, and the count is taken again.
        waitFor(() -> prompts() == 1);
        awaitLoads();
        idle();
        assertEquals(1, prompts());
    }

    @Test
    public void notificationsYesRegistersThroughGcmThenOnTheServer() throws Exception {
        answerNotificationsPrompt(AlertDialog.BUTTON_POSITIVE);

        // The registration id is read back from GCMRegistrar after "yes", and the server body must
        // carry that same token.
        String regId = GCMRegistrar.getRegistrationId(app);
        assertTrue(GCMRegistrar.isRegistered(app));
        // Polls until the server has recorded a POST to the register endpoint.
        String body = waitFor(() -> firstPost("devices/register.xml"));
        assertTrue(body, body.contains("<notification_token>" + regId + "</notification_token>"));
        assertTrue(body, body.contains("<receive_alerts>1</receive_alerts>"));
    }

    @Test
    public void notificationsNoUnregistersOnTheServer() throws Exception {
        // "No" must leave GCM unregistered and still tell the server, with receive_alerts set to
        // 0.
        answerNotificationsPrompt(AlertDialog.BUTTON_NEGATIVE);

        assertFalse(GCMRegistrar.isRegistered(app));
        String body = waitFor(() -> firstPost("devices/register.xml"));
        assertTrue(body, body.contains("<receive_alerts>0</receive_alerts>"));
    }

    /** Runs the splash to its notifications prompt with a GPS fix, answers it, and checks that startup follows. */
    private void answerNotificationsPrompt(int button) throws Exception {
        // GPS is on, so the splash goes past the provider dialog and waits for the fix that
        // follows.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        simulateFix(45.4642, 9.19);

        // Polls until a dialog has been shown after the fix.
        AlertDialog prompt = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.notification_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(button).performClick();
        idle();
        // Either answer continues to the startup screen.
        assertEquals(StartupScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The notifications prompts shown so far: one for each time the app began. */
    private int prompts() {
        int prompts = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches by title, so the network, provider and any other dialogs are not counted.
            if (dialog instanceof AlertDialog && app.getString(R.string.notification_title).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                prompts++;
            }
        }
        return prompts;
    }

    /**
     * Returns null until the server has recorded a POST to the endpoint, then the first body.
     */
    private String firstPost(String endpoint) {
        List<String> bodies = server.posted(endpoint);
        return bodies.isEmpty() ? null : bodies.get(0);
    }
}
