/*
 * Checks the values the application reads from its resources under the default test configuration:
 * the startup activity, the loading flags and the locale.
 */
package com.zalsanix.milan.api.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalsanix.milan.TestApp;
import com.zalsanix.milan.ui.activity.splash.StartupScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MilanAppTest {

    @Test
    public void flagsAndLocaleAreReadFromTheResources() throws Exception {
        MilanApp app = TestApp.app();

        assertSame(StartupScreenActivity.class, app.getStartupActivityClass());
        assertTrue(app.getLoadingForFeatured());
        assertTrue(app.getLoadingForEvents());
        assertTrue(app.getLoadingForGuide());
        assertTrue(app.getLoadingForLocationsNear());
        assertTrue(app.getLoadingOffersNear());
        assertEquals(Locale.ENGLISH, app.getAppLocale());
        // No server is started here, but stop still resets the singletons so that none carries
        // this application into the next test.
        TestApp.stop(null, app);
    }
}
