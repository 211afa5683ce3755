/*
 * A singleton LocationListener that requests updates from the enabled GPS and network providers on
 * the main looper. It keeps the best recent fix, choosing between an arriving fix and the held one
 * by accuracy, age or a one-shot force flag. Volatile fields let readers on other threads see the
 * latest values. getInstance comes before any use, enableLocationListeners or
 * enableLocationManager starts the updates, and destroyInstance stops them and drops the
 * singleton.
 */
package com.zalsanix.milan.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.utils.ResourceUtils;

/**
 * Shared source of the user's position. It listens to the GPS and network providers of Android's
 * LocationManager and keeps the best recent fix as the real location. While a fixed location
 * (an address with coordinates chosen by the user) is set, that point is the current location;
 * otherwise the current location is the real one. Both are null until the first fix.
 */
public class LocationLoader implements LocationListener {

    /**
     * Coordinate of a fixed location whose coordinates are not known yet. The URL builders take a
     * latitude at or below -999 as "no usable position" and use the real location instead.
     */
    public static final double NO_COORDINATE = -999;
    /**
     * Passed to requestLocationUpdates as the minimum time (60 s) and distance (50 m) between
     * updates from each provider.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 50;
    /**
     * A held fix older than this is replaced by any new one, however inaccurate.
     */
    private static final long STALE_AFTER_MS = 2 * 60 * 1000;

    /**
     * Created by getInstance and cleared by destroyInstance; both synchronize on the class.
     */
    private static LocationLoader instance = null;

    private LocationManager _locationManager;
    /**
     * Written by onLocationChanged and read from any thread, hence volatile.
     */
    private volatile Location _realLocation;
    /**
     * Non-null means the fixed location is in use, even while its coordinates are still
     * NO_COORDINATE.
     */
    private volatile String _fixedLocation;
    private volatile double _fixedLat = NO_COORDINATE;
    private volatile double _fixedLng = NO_COORDINATE;
    private volatile boolean _gpsListening = false;
    private volatile boolean _networkListening = false;
    /**
     * Cleared by the first fix accepted after it is set.
     */
    private volatile boolean _shouldForceUpdate = false;
    /**
     * Stays 0 when the R string class cannot be found.
     */
    private int _radius;

    private LocationLoader(MilanApp app) {
        _locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // The R class is looked up at run time from the app's package name, so default_radius is
        // read from that package's resources.
        try {
            // The search radius sent with every location-aware request; its unit (mi or km) is
            // chosen by the URL builders from the locale.
            Class<?> rClass = Class.forName(app.getPackageName() + ".R$string");
            _radius = Integer.parseInt(app.getString(ResourceUtils.getResourceByName(rClass, "default_radius")));
        } catch (ClassNotFoundException e) {
            // The radius then keeps its default of 0, and construction goes on.
            e.printStackTrace();
        }
    }

    /**
     * Only the first call uses the app; later calls return the existing instance whatever app they
     * pass.
     */
    public static synchronized LocationLoader getInstance(MilanApp app) {
        if (instance == null) {
            instance = new LocationLoader(app);
        }
        return instance;
    }

    /**
     * Stops the updates and drops the instance; the next getInstance builds a new one.
     */
    public static synchronized void destroyInstance() {
        if (instance != null) {
            // Updates are removed before the reference is dropped, so LocationManager stops
            // calling back into the old instance.
            instance.enableLocationManager(false);
            instance = null;
        }
    }

    /**
     * Starts updates from every enabled provider, as the app does when it initializes.
     */
    public void enableLocationListeners() {
        enableLocationManager(true);
    }

    /**
     * true starts listening to each enabled provider (GPS and network) and returns false when
     * neither is enabled; false stops all updates.
     */
    public boolean enableLocationManager(boolean enable) {
        // Stopping always returns true and clears both listening flags.
        if (!enable) {
            _locationManager.removeUpdates(this);
            _gpsListening = false;
            _networkListening = false;
            return true;
        }

        // Each enabled provider is requested separately, and a disabled one is skipped.
        boolean gps = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gps) {
            listen(LocationManager.GPS_PROVIDER);
            _gpsListening = true;
        }
        if (network) {
            listen(LocationManager.NETWORK_PROVIDER);
            _networkListening = true;
        }

        // For example, with GPS off and network on, only the network provider is requested and the
        // result is true.
        return gps || network;
    }

    /**
     * Starts updates from the network provider only; false when that provider is disabled.
     */
    public boolean enableNetworkLocationProvider() {
        if (!_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return false;
        }
        listen(LocationManager.NETWORK_PROVIDER);
        _networkListening = true;
        return true;
    }

    private void listen(String provider) {
        // Updates arrive through the main looper whichever thread calls this.
        _locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());

        // A last known fix gives a position at once, before the provider reports.
        Location last = _locationManager.getLastKnownLocation(provider);
        // The last known fix goes through the same acceptance rule as live fixes. A cached fix
        // therefore replaces a more accurate held one only if it is more than two minutes newer.
        if (last != null) {
            onLocationChanged(last);
        }
    }

    public boolean isGPSListening() {
        return _gpsListening;
    }

    public boolean isNetworkListening() {
        return _networkListening;
    }

    /**
     * When set, the next fix replaces the held one whatever its accuracy.
     */
    public void setShouldForceUpdate(boolean shouldForceUpdate) {
        _shouldForceUpdate = shouldForceUpdate;
    }

    /**
     * The fixed location while one is set, else the real location; null before the first fix.
     */
    public Location getCurrentLocation() {
        // A fixed address wins even before its coordinates are known, so the returned point can
        // carry NO_COORDINATE in both fields. Each call builds a new Location object.
        if (_fixedLocation != null) {
            Location fixed = new Location("fixed");
            fixed.setLatitude(_fixedLat);
            fixed.setLongitude(_fixedLng);
            return fixed;
        }
        return _realLocation;
    }

    /**
     * The device's own position from the providers; null before the first fix.
     */
    public Location getRealLocation() {
        return _realLocation;
    }

    public String getFixedLocation() {
        return _fixedLocation;
    }

    /**
     * Sets the address of the fixed location (null clears it). Its coordinates are unknown until
     * setFixedLat and setFixedLng are called.
     */
    public void setFixedLocation(String address) {
        _fixedLocation = address;
        // Resetting the coordinates means a new address never shows the previous address's point.
        _fixedLat = NO_COORDINATE;
        _fixedLng = NO_COORDINATE;
    }

    public void setFixedLat(double lat) {
        // Call after setFixedLocation, since that call resets both coordinates.
        _fixedLat = lat;
    }

    public void setFixedLng(double lng) {
        _fixedLng = lng;
    }

    public int getRadius() {
        return _radius;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The held fix is read once, so every check below compares against the same value.
        Location held = _realLocation;

        // A fix is kept when forced, when none is held, when it is at least as accurate, or when
        // the held one has gone stale.
        if (_shouldForceUpdate || held == null
                || location.getAccuracy() <= held.getAccuracy()
                || location.getTime() - held.getTime() > STALE_AFTER_MS) {
            // For example, a held fix accurate to 30 m and a new fix accurate to 80 m that is 90 s
            // newer: the new fix is rejected. The same fix arriving 150 s newer is taken, because
            // the held one is older than two minutes.
            _realLocation = location;
            // The force flag covers only this one accepted fix.
            _shouldForceUpdate = false;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only the listening flag is cleared here; the registration with LocationManager is not
        // removed.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            _gpsListening = false;
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            _networkListening = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
