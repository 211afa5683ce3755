// Stand-in for MapController of the Google Maps v1 add-on (maps service), which no package
// registry serves: moves the stand-in MapView's centre and span.
package com.google.android.maps;

public class MapController {

    private final MapView _mapView;

    MapController(MapView mapView) {
        _mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        _mapView.setCenter(point);
    }

    /**
     * Shows at least the given span around the centre.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        // The span is taken as asked, with no discrete zoom levels; the add-on picks the nearest
        // zoom level that fits.
        _mapView.setSpan(latSpanE6, lonSpanE6);
    }
}
