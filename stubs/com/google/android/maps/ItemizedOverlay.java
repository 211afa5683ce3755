// Stand-in for ItemizedOverlay of the Google Maps v1 add-on (maps service), which no package
// registry serves: a list of items drawn as the default marker at their points; a tap near one
// of them goes to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * There is no focused item here, unlike the add-on, whose ItemizedOverlay keeps one through
 * setFocus and getFocus.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable _defaultMarker;
    private final ArrayList<Item> _items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        _defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Takes the items from createItem; call it once they are all there.
     */
    protected final void populate() {
        _items.clear();
        for (int i = 0; i < size(); i++) {
            _items.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return _items.get(position);
    }

    /**
     * A tap on the item at index; true when it was handled.
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Places the marker's bottom centre on the point.
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    /**
     * The middle of the box around the items.
     */
    public GeoPoint getCenter() {
        return new GeoPoint((minLat() + maxLat()) / 2, (minLon() + maxLon()) / 2);
    }

    public int getLatSpanE6() {
        return maxLat() - minLat();
    }

    public int getLonSpanE6() {
        return maxLon() - minLon();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing; the add-on draws the markers' shadows in it.
        if (shadow) return;
        for (Item item : _items) {
            Point pixel = mapView.getProjection().toPixels(item.getPoint(), null);
            canvas.save();
            canvas.translate(pixel.x, pixel.y);
            _defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The item nearest the tap, when the tap is within a marker's size of its point.
     */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(point, null);
        // A tap hits within a circle around the point whose radius is the marker's larger side,
        // not inside the drawn marker as in the add-on; a 20×40 marker reaches 40 px every way,
        // below the point too.
        double reach = Math.max(_defaultMarker.getBounds().width(), _defaultMarker.getBounds().height());
        int nearest = -1;
        double nearestDistance = reach;
        for (int i = 0; i < _items.size(); i++) {
            Point pixel = mapView.getProjection().toPixels(_items.get(i).getPoint(), null);
            double distance = Math.hypot(pixel.x - tap.x, pixel.y - tap.y);
            if (distance <= nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest >= 0 && onTap(nearest);
    }

    private int minLat() {
        int min = Integer.MAX_VALUE;
        for (Item item : _items) min = Math.min(min, item.getPoint().getLatitudeE6());
        return _items.isEmpty() ? 0 : min;
    }

    private int maxLat() {
        int max = Integer.MIN_VALUE;
        for (Item item : _items) max = Math.max(max, item.getPoint().getLatitudeE6());
        return _items.isEmpty() ? 0 : max;
    }

    private int minLon() {
        int min = Integer.MAX_VALUE;
        for (Item item : _items) min = Math.min(min, item.getPoint().getLongitudeE6());
        return _items.isEmpty() ? 0 : min;
    }

    private int maxLon() {
        int max = Integer.MIN_VALUE;
        for (Item item : _items) max = Math.max(max, item.getPoint().getLongitudeE6());
        return _items.isEmpty() ? 0 : max;
    }
}
