// Stand-in for Overlay of the Google Maps v1 add-on (maps service), which no package registry
// serves: something drawn over the stand-in MapView that may answer taps.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Overlays get only draw and onTap here; the add-on also passes them touch and key events.
 */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * A tap on the map at point; true when this overlay took it.
     */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
