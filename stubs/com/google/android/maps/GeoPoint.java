// Stand-in for GeoPoint of the Google Maps v1 add-on (maps service), which no package registry
// serves: a point in microdegrees.
package com.google.android.maps;

/**
 * There is no equals or hashCode here, so two points with the same coordinates are not equal,
 * unlike the add-on's GeoPoint.
 */
public class GeoPoint {

    private final int _latitudeE6;
    private final int _longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        _latitudeE6 = latitudeE6;
        _longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return _latitudeE6;
    }

    public int getLongitudeE6() {
        return _longitudeE6;
    }
}
