/*
 * Exercises the startup screen without an API server. Each test builds the screen, then checks
 * which activities it started, drained in order by startedClasses. It also checks what
 * LocationLoader and LocationSettingsPersistor hold afterwards. The cases are a stored fixed
 * location, a first start that asks for a location, the GPS button, and the layout of the help
 * dialog.
 */
package com.zalsanix.milan.ui.activity.splash;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.idle;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupScreenActivityTest {

    private final MilanApp app = app();

    @After
    public void tearDown() throws Exception {
        stop(null, app);
    }

    @Test
    public void aStoredFixedLocationIsRestoredAndHomeOpens() {
        // With a fixed location stored before startup, the screen must load it into LocationLoader
        // and go straight to home.
        LocationSettingsPersistor.saveFixedLocation(app, "Piazza del Duomo, Milano", 45.4642, 9.19);

        StartupScreenActivity startup = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();

        LocationLoader loader = LocationLoader.getInstance(app);
        assertEquals("Piazza del Duomo, Milano", loader.getFixedLocation());
        // The 1e-9 delta allows only floating-point noise, so the stored coordinates must come
        // back unchanged.
        assertEquals(45.4642, loader.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(9.19, loader.getCurrentLocation().getLongitude(), 1e-9);
        // List equality means home is the only activity started, and no location choice was
        // opened.
        assertEquals(List.of(CategoryListActivity.class.getName()), startedClasses());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void theHelpDialogShowsItsWholeTextAtAReadableWidth() {
        Robolectric.buildActivity(StartupScreenActivity.class).setup();
        // On a first start the latest dialog is the help dialog. idle lets it lay out before its
        // sizes are read.
        Dialog help = ShadowDialog.getLatestDialog();
        idle();

        TextView message = help.findViewById(R.id.tv_dialog_message);
        // 250 dp converted to pixels: at density 2.0 the message must be at least 500 px wide.
        assertTrue(message.getWidth() >= 250 * app.getResources().getDisplayMetrics().density);
        // The message must fit within the scroll view's height, so the whole text is visible.
        assertTrue(message.getHeight() <= help.findViewById(R.id.svHelpContent).getHeight());
    }

    @Test
    public void aFirstStartOpensTheLocationChoiceAndItsAnswerOpensHome() {
        StartupScreenActivity startup = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();

        // With no stored location the screen asks for one, expecting a result back.
        ShadowActivity.IntentForResult choice = shadowOf(startup).getNextStartedActivityForResult();
        assertEquals(RadiusSelectActivity.class.getName(), choice.intent.getComponent().getClassName());
        assertEquals(0x10, choice.requestCode);

        // An OK answer to that request must open home and close the startup screen.
        shadowOf(startup).receiveResult(choice.intent, Activity.RESULT_OK, null);
        assertTrue(startedClasses().contains(CategoryListActivity.class.getName()));
        assertTrue(startup.isFinishing());
    }

    @Test
    public void gpsTurnsTheAreaOffAndOpensHome() {
        // An area in use beforehand, so the GPS button is seen to turn it off.
        LocationSettingsPersistor.saveArea(app, "Navigli");
        LocationSettingsPersistor.shouldUseArea(app, true);
        StartupScreenActivity startup = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();

        startup.findViewById(R.id.btnGPS).performClick();

        assertFalse(LocationSettingsPersistor.shouldUseArea(app));
        assertTrue(startedClasses().contains(CategoryListActivity.class.getName()));
    }

    /**
     * Takes every started intent in order until none are left, leaving the queue empty for later
     * checks.
     */
    private List<String> startedClasses() {
        List<String> names = new ArrayList<>();
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }
}
