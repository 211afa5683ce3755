// Stand-in for MapView of the Google Maps v1 add-on (maps service), which no package registry
// serves. It draws no map: a plain view whose overlays are drawn over a flat, equirectangular
// span of latitude and longitude (MapController sets the centre and span); a tap goes to the
// overlays, topmost first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * android:apiKey is neither needed nor read, where the add-on's MapView refuses to be made without
 * one.
 */
public class MapView extends View {

    /** About a kilometre: the least span shown, so a single point still has room around it. */
    private static final int MIN_SPAN_E6 = 10000;

    private final List<Overlay> _overlays = new ArrayList<Overlay>();
    private final MapController _controller = new MapController(this);
    private int _centerLatE6;
    private int _centerLonE6;
    private int _latSpanE6 = MIN_SPAN_E6;
    private int _lonSpanE6 = MIN_SPAN_E6;

    private final Projection _projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            Point pixel = out != null ? out : new Point();
            pixel.x = (int) (getWidth() / 2 + (long) (in.getLongitudeE6() - _centerLonE6) * getWidth() / _lonSpanE6);
            pixel.y = (int) (getHeight() / 2 - (long) (in.getLatitudeE6() - _centerLatE6) * getHeight() / _latSpanE6);
            return pixel;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            int lon = _centerLonE6 + (int) ((long) (x - getWidth() / 2) * _lonSpanE6 / Math.max(1, getWidth()));
            int lat = _centerLatE6 - (int) ((long) (y - getHeight() / 2) * _latSpanE6 / Math.max(1, getHeight()));
            return new GeoPoint(lat, lon);
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Overlay> getOverlays() {
        return _overlays;
    }

    public MapController getController() {
        return _controller;
    }

    public Projection getProjection() {
        return _projection;
    }

    void setCenter(GeoPoint point) {
        _centerLatE6 = point.getLatitudeE6();
        _centerLonE6 = point.getLongitudeE6();
        invalidate();
    }

    /** A fifth more than asked, so the outermost marks are not cut by the edges. */
    void setSpan(int latSpanE6, int lonSpanE6) {
        _latSpanE6 = Math.max(MIN_SPAN_E6, latSpanE6 + latSpanE6 / 5);
        _lonSpanE6 = Math.max(MIN_SPAN_E6, lonSpanE6 + lonSpanE6 / 5);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : _overlays) {
            // Only the shadow-false pass runs; the add-on calls each overlay with shadow true
            // first, then false.
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each finger lift counts as a tap, even after a drag, since nothing pans or zooms here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = _projection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = _overlays.size() - 1; i >= 0; i--) {
                if (_overlays.get(i).onTap(point, this)) break;
            }
        }
        return true;
    }
}
