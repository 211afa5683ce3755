package com.zalsanix.milan.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalsanix.milan.BackgroundLoads;
import com.zalsanix.milan.api.app.MilanApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = MilanApp.class)
public class LocationLoaderTest {

    private MilanApp app;
    private ShadowLocationManager shadowLocationManager;

    @Before
    public void setUp() throws InterruptedException {
        BackgroundLoads.await();
        app = (MilanApp) RuntimeEnvironment.getApplication();
        shadowLocationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // A loader left by an earlier test would listen to that test's LocationManager.
        LocationLoader.destroyInstance();
    }

    @After
    public void tearDown() {
        app.deconstructInstances();
    }

    @Test
    public void fixedLocationIsCurrentWhileSetAndRealFixStaysTheDevices() {
        LocationLoader loader = LocationLoader.getInstance(app);
        assertTrue(loader.enableLocationManager(true));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        fix.setTime(System.currentTimeMillis());
        shadowLocationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45.4642, loader.getCurrentLocation().getLatitude(), 1e-9);

        loader.setFixedLocation("Bergamo");
        loader.setFixedLat(45.7037);
        loader.setFixedLng(9.6623);
        assertEquals(45.7037, loader.getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(9.6623, loader.getCurrentLocation().getLongitude(), 1e-9);
        assertEquals(45.4642, loader.getRealLocation().getLatitude(), 1e-9);

        loader.setFixedLocation(null);
        assertEquals(45.4642, loader.getCurrentLocation().getLatitude(), 1e-9);
    }

    @Test
    public void noEnabledProviderMeansNoLocationManager() {
        shadowLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationLoader loader = LocationLoader.getInstance(app);

        assertFalse(loader.enableLocationManager(true));
        assertFalse(loader.enableNetworkLocationProvider());
        assertFalse(loader.isGPSListening());
        assertFalse(loader.isNetworkListening());
        assertNull(loader.getCurrentLocation());
    }
}
