// Stand-in for Projection of the Google Maps v1 add-on (maps service), which no package registry
// serves: turns points into pixels of the MapView and back.
package com.google.android.maps;

import android.graphics.Point;

/**
 * The add-on's metersToEquatorPixels is not here; only the two conversions are.
 */
public interface Projection {

    /**
     * The pixel of a point, written into out (a new Point when out is null).
     */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
