/*
 * Exercises the radius choice screen without an API server, which is why stop is given null. Each
 * test presses one button on a freshly built screen. It then checks what LocationSettingsPersistor
 * and LocationLoader hold afterwards, along with the result code and whether the screen finishes.
 * assertLocationSet gathers the checks shared by the OK and address paths. The HadSetLocation
 * preference is the marker that a location was set, and the marker stays false on cancel.
 */
package com.zalsanix.milan.ui.activity.radius;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowGeocoder;

@RunWith(RobolectricTestRunner.class)
public class RadiusSelectActivityTest {

    private final MilanApp app = app();
    private RadiusSelectActivity choice;

    @Before
    public void setUp() {
        // Built before each test, so settings written inside a test are in place before the button
        // is pressed but after the screen was created.
        choice = Robolectric.buildActivity(RadiusSelectActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // No server was started, so only the app state is torn down.
        stop(null, app);
    }

    @Test
    public void gpsDropsTheAreaAndTheFixedLocation() {
        // An area in use plus a stored and active fixed location, so that OK is seen to clear
        // every one of them.
        LocationSettingsPersistor.saveArea(app, "Navigli");
        LocationSettingsPersistor.shouldUseArea(app, true);
        LocationSettingsPersistor.saveFixedLocation(app, "Navigli", 45.452, 9.176);
        LocationLoader.getInstance(app).setFixedLocation("Navigli");
        // The radius label reads the loader's radius, a space and the units string. With a radius
        // of 5 it reads "5 " followed by the units text.
        assertEquals(LocationLoader.getInstance(app).getRadius() + " " + app.getString(R.string.units),
                ((TextView) choice.findViewById(R.id.txt_radius)).getText().toString());

        // The OK button is the GPS choice.
        choice.findViewById(R.id.radius_select_button_ok).performClick();

        assertFalse(LocationSettingsPersistor.shouldUseArea(app));
        assertFalse(LocationSettingsPersistor.hasFixedLocation(app));
        assertNull(LocationLoader.getInstance(app).getFixedLocation());
        assertLocationSet();
    }

    @Test
    public void anAddressIsStoredAsTheArea() {
        // Robolectric answers name look-ups only through the Geocoder's listener form: without a
        // Geocoder the area alone is stored.
        ShadowGeocoder.setIsPresent(false);
        ((EditText) choice.findViewById(R.id.radius_select_address_et)).setText(" Navigli ");

        // The address was typed with spaces around it, and it must be stored trimmed as "Navigli".
        choice.findViewById(R.id.radius_select_button_setaddress).performClick();

        assertEquals("Navigli", LocationSettingsPersistor.restoreArea(app));
        assertTrue(LocationSettingsPersistor.shouldUseArea(app));
        assertLocationSet();
    }

    @Test
    public void cancelAnswersCanceledAndStoresNothing() {
        choice.findViewById(R.id.radius_select_button_cancel).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(choice).getResultCode());
        assertTrue(choice.isFinishing());
        // Cancel leaves the set-location marker at its default false.
        assertFalse(LocationSettingsPersistor.obtainSharedPreferences(app).getBoolean("HadSetLocation", false));
    }

    /**
     * Shared by the two paths that set a location: the marker is set, RESULT_OK is answered and
     * the screen closes.
     */
    private void assertLocationSet() {
        assertTrue(LocationSettingsPersistor.obtainSharedPreferences(app).getBoolean("HadSetLocation", false));
        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        assertTrue(choice.isFinishing());
    }
}
