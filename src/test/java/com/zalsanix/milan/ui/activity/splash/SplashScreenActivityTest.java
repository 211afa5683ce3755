package com.zalsanix.milan.ui.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.BackgroundLoads;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private MilanApp app;
    private LocationManager lm;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(18089);
        app = (MilanApp) RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        BackgroundLoads.await();
        server.stop();
        app.deconstructInstances();
    }

    @Test
    public void withoutNetworkTheNetworkDialogOffersOnlyExit() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_network_trouble), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void withoutProviderTheProviderDialogLeadsToSettingALocation() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.warning_no_location_providers_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("OpenLocationSelect", false));
    }

    @Test
    public void notificationsYesRegistersThroughGcmThenOnTheServer() throws Exception {
        answerNotificationsPrompt(AlertDialog.BUTTON_POSITIVE);

        String regId = GCMRegistrar.getRegistrationId(app);
        assertTrue(GCMRegistrar.isRegistered(app));
        String body = waitFor(() -> firstPost("devices/register.xml"));
        assertTrue(body, body.contains("<notification_token>" + regId + "</notification_token>"));
        assertTrue(body, body.contains("<receive_alerts>1</receive_alerts>"));
    }

    @Test
    public void notificationsNoUnregistersOnTheServer() throws Exception {
        answerNotificationsPrompt(AlertDialog.BUTTON_NEGATIVE);

        assertFalse(GCMRegistrar.isRegistered(app));
        String body = waitFor(() -> firstPost("devices/register.xml"));
        assertTrue(body, body.contains("<receive_alerts>0</receive_alerts>"));
    }

    /** Runs the splash to its notifications prompt with a GPS fix, answers it, and checks that startup follows. */
    private void answerNotificationsPrompt(int button) throws Exception {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        shadowOf(lm).simulateLocation(fix);

        AlertDialog prompt = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.notification_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(button).performClick();
        idle();
        assertEquals(StartupScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private String firstPost(String endpoint) {
        List<String> bodies = server.posted(endpoint);
        return bodies.isEmpty() ? null : bodies.get(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T waitFor(Callable<T> state) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            T value = state.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("state not reached within 10 s");
    }
}
