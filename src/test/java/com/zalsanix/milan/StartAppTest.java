/*
 * Drives the app from launch to its home list the way a phone would, but builds each screen itself
 * from the intent the screen before it started, because Robolectric records started activities
 * instead of launching them. The helpers start, next and end manage this. next builds the new
 * screen first and only then ends the old one, and end tears down only a screen that finished.
 * show records every screen and dialog it is handed, and the shots counter numbers the PNGs in the
 * order they are shown. setUp clears the output directory and starts the server; tearDown waits
 * for the background loads before it resets the singletons.
 */
package com.zalsanix.milan;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.idle;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.simulateFix;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apiserver.ApiServer;

/**
 * Starts the app as a phone would: the API server stand-in on loopback, the application and the
 * launcher activity from the manifest, a location fix, then the app's own flow (splash, the
 * notifications prompt answered yes, startup with its help dialog, the location choice: GPS,
 * home). Prints each screen's class and visible texts and writes a PNG of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-hdpi")
public class StartAppTest {

    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    private static final File SCREENS = new File("target/screens");

    private ApiServer server;
    private final MilanApp app = app();
    /**
     * Numbers the PNG names so that sorting them by name gives the order the screens were shown
     * in.
     */
    private int shots = 0;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The directory is created before it is listed: listFiles returns null for a missing
        // directory, and the loop would then throw NullPointerException.
        SCREENS.mkdirs();
        for (File old : SCREENS.listFiles()) {
            // Removes the screenshots of earlier runs so that only this run's screens remain.
            old.delete();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the app's background loads before it drops the singletons, so no late load
        // rebuilds one for the next test.
        stop(server, app);
    }

    @Test
    public void startsAndReachesHomeWithTheServerCategories() throws Exception {
        // Marks GPS as enabled before the launcher starts, so the app sees an enabled provider
        // when it checks.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Starts whatever activity the manifest declares as the launcher, not a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<?> splash = start(launch);
        show(splash);
        // Delivered after the splash is set up, so any listener it registered during setup
        // receives this location.
        simulateFix(45.4642, 9.19);

        // Polls for up to 15 s while idling the main looper, until the app has shown an alert
        // dialog.
        AlertDialog prompt = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        show(prompt.getWindow().getDecorView(), "notifications prompt");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // nextStarted removes and returns the intent the splash started; next builds that screen
        // and then ends the splash.
        ActivityController<?> startup = next(splash, nextStarted());
        show(startup);
        Dialog help = ShadowDialog.getLatestDialog();
        show(help.getWindow().getDecorView(), "help dialog");
        help.findViewById(R.id.btn_help_ok).performClick();
        idle();

        // The location choice is started for a result, so it is recorded on the startup activity's
        // shadow and not taken from the application's queue of started intents.
        ShadowActivity.IntentForResult choice = shadowOf(startup.get()).getNextStartedActivityForResult();
        ActivityController<?> radius = next(startup, choice.intent);
        show(radius);
        radius.get().findViewById(R.id.radius_select_button_ok).performClick();
        // Robolectric does not return results by itself, so the radius screen's result code is
        // handed back to startup by hand, with no data intent.
        shadowOf(startup.get()).receiveResult(choice.intent, shadowOf(radius.get()).getResultCode(), null);
        // The radius screen finished when OK was tapped, so end runs its pause, stop and destroy.
        end(radius);

        ActivityController<?> home = next(startup, nextStarted());
        final ListView list = home.get().findViewById(android.R.id.list);
        // Waits until the adapter holds at least one row besides its headers. A false result is
        // mapped to null, and waitFor keeps polling on either.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() ? true : null);
        show(home);

        assertTrue(home.get() instanceof CategoryListActivity);
        List<Integer> synthetic = new ArrayList<>();
        List<String> fromServer = new ArrayList<>();
        // Starts after the header views, because the adapter's positions include them.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Category c = (Category) list.getAdapter().getItem(i);
            if (c.getId() < 0) {
                // Fails as soon as a negative-id category follows any category from the server.
                assertTrue("synthetic categories come first", fromServer.isEmpty());
                synthetic.add(c.getId());
            } else {
                fromServer.add(c.getName());
            }
        }
        // The three negative ids, in the order the adapter lists them.
        assertEquals(List.of(-2, -1, -3), synthetic);
        // The server categories must appear in the same order as the names in the data file.
        assertEquals(serverCategoryNames(), fromServer);
    }

    /** Builds the activity an intent names, as the system would start it. */
    private ActivityController<?> start(Intent intent) throws Exception {
        // The intent must name an explicit component, or getComponent returns null and this
        // throws. setup takes the activity through create, start and resume, and idle then runs
        // the work it posted.
        ActivityController<?> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idle();
        return c;
    }

    /** Starts the next screen; the one before is stopped, or destroyed when it finished. */
    private ActivityController<?> next(ActivityController<?> previous, Intent intent) throws Exception {
        // The new screen is built before the old one is ended, so the old one is still alive while
        // its successor starts.
        ActivityController<?> c = start(intent);
        end(previous);
        return c;
    }

    private void end(ActivityController<?> c) {
        // An activity that has not finished is left untouched. The isDestroyed check stops a
        // second destroy of a screen already torn down.
        if (c.get().isFinishing() && !c.get().isDestroyed()) {
            c.pause().stop().destroy();
        }
        idle();
    }

    private void show(ActivityController<?> c) throws Exception {
        // Names the shot after the activity's simple class name.
        show(c.get().getWindow().getDecorView(), c.get().getClass().getSimpleName());
    }

    private void show(View root, String name) throws Exception {
        List<String> texts = new ArrayList<>();
        visibleTexts(root, texts);
        // For example, the third shot, named "help dialog", is written as 03-help-dialog.png.
        File png = new File(SCREENS, String.format("%02d-%s.png", ++shots, name.replace(' ', '-')));
        // A dialog's decor view may never have been laid out. It is measured with AT_MOST 480 by
        // 800 px and laid out at its measured size, because createBitmap throws on a zero width or
        // height.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode set on the class, this draws real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prints the name, then the visible texts joined by " | ", then the path of the PNG.
        System.out.println("== " + name + "\n   " + String.join(" | ", texts) + "\n   -> " + png);
    }

    private static void visibleTexts(View v, List<String> texts) {
        // A view that is GONE or INVISIBLE is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Empty texts are skipped, and newlines become spaces so that each screen prints on
            // one line.
            texts.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                visibleTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** The category names of the server stand-in's data, in id order. */
    private static List<String> serverCategoryNames() throws Exception {
        // The path is relative to the working directory.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/apiserver/data/categories.xml")), "UTF-8");
        // Collects the name elements in the order they appear in the file.
        Matcher m = Pattern.compile("<name>([^<]*)</name>").matcher(xml);
        List<String> names = new ArrayList<>();
        while (m.find()) {
            // Only &amp; is unescaped; any other XML entity stays as written.
            names.add(m.group(1).replace("&amp;", "&"));
        }
        return names;
    }
}
