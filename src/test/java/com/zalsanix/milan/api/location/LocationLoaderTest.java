/*
 * Tests the LocationLoader singleton against Robolectric's shadow LocationManager. With GPS
 * enabled, a simulated location becomes the current one. A location chosen by the user then
 * overrides the current location but not the real one, and clearing the choice restores the
 * device's location. With every provider disabled, nothing listens and no location exists.
 */
package com.zalsanix.milan.api.location;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitLoads;
import static com.zalsanix.milan.TestApp.simulateFix;
import static com.zalsanix.milan.TestApp.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.zalsanix.milan.api.app.MilanApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = MilanApp.class)
public class LocationLoaderTest {

    private final MilanApp app = app();
    /**
     * Taken again for each test, from that test's own application.
     */
    private ShadowLocationManager shadowLocationManager;

    @Before
    public void setUp() throws InterruptedException {
        // Waiting first keeps a background load from an earlier test from calling getInstance and
        // rebuilding the loader after it is destroyed below.
        awaitLoads();
        shadowLocationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // A loader left by an earlier test would listen to that test's LocationManager.
        LocationLoader.destroyInstance();
    }

    @After
    public void tearDown() throws Exception {
        stop(null, app);
    }

    @Test
    public void fixedLocationIsCurrentWhileSetAndRealFixStaysTheDevices() {
        LocationLoader loader = LocationLoader.getInstance(app);
        // The test relies on this returning true while GPS is enabled.
        assertTrue(loader.enableLocationManager(true));

        simulateFix(45.4642, 9.19);
        // Compared with a tolerance of 1e-9 degrees.
        assertEquals(45.4642, loader.getCurrentLocation().getLatitude(), 1e-9);

        loader.setFixedLocation("Bergamo");
        loader.setFixedLat(45.7037);
        loader.setFixedLng(9.6623);
        assertEquals(45.7037, loader.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(9.6623, loader.getCurrentLocation().getLongitude(), 1e-9);
        // The real location keeps the device's reading while the override is in force.
        assertEquals(45.4642, loader.getRealLocation().getLatitude(), 1e-9);

        // Null clears the override, and the current location is the device's reading again.
        loader.setFixedLocation(null);
        assertEquals(45.4642, loader.getCurrentLocation().getLatitude(), 1e-9);
    }

    @Test
    public void noEnabledProviderMeansNoLocationManager() {
        // Both providers are disabled before getInstance, so the loader is built with none
        // available.
        shadowLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationLoader loader = LocationLoader.getInstance(app);

        assertFalse(loader.enableLocationManager(true));
        assertFalse(loader.enableNetworkLocationProvider());
        assertFalse(loader.isGPSListening());
        assertFalse(loader.isNetworkListening());
        // With no device reading and no override, there is no current location.
        assertNull(loader.getCurrentLocation());
    }
}
