/*
 * Shows the Locs or Offers passed in the extras as pins on a MapView, under the MapTitle text when
 * one is given. onCreate wraps each entry in a PlaceItem that keeps its exact coordinates and the
 * Loc or Offer it came from. It collects them in PlacesOverlay, populates it once, then zooms and
 * centres the map on all pins. A tap on a pin opens a dialog. The details choice resolves a Loc
 * directly, or through OfferLocationCacheManager for an Offer; the directions choice hands the
 * pin's coordinates to UrlUtil.
 */
package com.zalsanix.milan.ui.activity.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivitySuper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Locs or the Offers it is given, as points on a map under MapTitle. A tap on a point offers
 * its details and directions to it.
 */
public class LocationsMapActivity extends MapActivity {

    /**
     * Extra keys used by callers; both list keys carry ArrayLists of Parcelables.
     */
    private static final String LOCS = "com.zalsanix.milan.m_locs";
    private static final String OFFERS = "com.zalsanix.milan.m_offers";
    private static final String MAP_TITLE = "MapTitle";

    /**
     * The application object, which showDirections passes to UrlUtil to build the directions URL.
     */
    private MilanApp milanapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_locations_map_release);
        milanapp = (MilanApp) getApplication();

        Bundle extras = getIntent().getExtras();
        // An optional trackerViewName extra reports this view to EasyTracker.
        if (extras.containsKey("trackerViewName")) {
            EasyTracker.getTracker().trackView(extras.getString("trackerViewName"));
        }
        // The location lists send no title; the layout's own stays then.
        if (extras.getString(MAP_TITLE) != null) {
            ((TextView) findViewById(R.id.locations_map_header)).setText(extras.getString(MAP_TITLE));
        }

        // One of the two lists is sent, and it may be null.
        PlacesOverlay places = new PlacesOverlay();
        // Each Loc pin takes its name as the title and its first address line as the snippet, and
        // keeps the Loc for showDetails.
        ArrayList<Loc> locs = extras.getParcelableArrayList(LOCS);
        if (locs != null) {
            for (Loc loc : locs) {
                places.add(new PlaceItem(loc.getLat(), loc.getLng(), loc.getName(), loc.getAddress1(), loc, null));
            }
        }
        // An offer stands at its location's coordinates.
        ArrayList<Offer> offers = extras.getParcelableArrayList(OFFERS);
        if (offers != null) {
            for (Offer offer : offers) {
                // Offer pins keep the Offer and no Loc, with the headline as the title and the
                // location name as the snippet.
                places.add(new PlaceItem(offer.getLocation_lat(), offer.getLocation_lng(), offer.getHeadline(), offer.getLocation_name(), null, offer));
            }
        }
        // populate must run once, after all items are added and before the overlay is drawn or
        // tapped; it reads size and createItem for every index.
        places.done();

        MapView mapView = (MapView) findViewById(R.id.map_view);
        mapView.getOverlays().add(places);
        // With no pins, the map keeps its default view.
        if (places.size() > 0) {
            // The spans are in millionths of a degree and cover all pins; the map then centres on
            // the middle of those pins.
            mapView.getController().zoomToSpan(places.getLatSpanE6(), places.getLonSpanE6());
            mapView.getController().setCenter(places.getCenter());
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn; MapActivity requires this answer.
        return false;
    }

    private void showPlace(final PlaceItem item) {
        // The dialog offers details or directions; its go-back button only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(item.getTitle())
                .setMessage(item.getSnippet())
                .setPositiveButton(R.string.view_details, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDetails(item);
                    }
                })
                .setNeutralButton(R.string.get_directions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDirections(item);
                    }
                })
                .setNegativeButton(R.string.go_back_to_map, null)
                .show();
    }

    /**
     * A Loc opens its screen. An Offer opens its location's, when the offer lists have cached
     * it, and the offer's own screen otherwise.
     */
    private void showDetails(PlaceItem item) {
        Loc loc = item.loc;
        if (loc == null) {
            // For an Offer pin, loc stays null when the cache holds no Loc under its location id.
            loc = OfferLocationCacheManager.getInstance().getOfferLocations().get(item.offer.getLocation_id());
        }

        Intent intent;
        if (loc != null) {
            intent = new Intent(this, LocationShowActivity.class);
            intent.putExtra(LocationShowActivity.L_LOCATION, loc);
            intent.putExtra("trackerViewName", loc.getName());
        } else {
            intent = new Intent(this, OfferShowActivity.class);
            // The cast selects the Serializable overload of putExtra rather than the Parcelable
            // one.
            intent.putExtra(OfferShowActivitySuper.OFFER, (Serializable) item.offer);
            intent.putExtra(OfferShowActivitySuper.FROM_COUPON_BOOK, false);
            intent.putExtra("trackerViewName", item.offer.getLocation_name() + " Offer From Map: " + item.offer.getHeadline());
        }
        startActivity(intent);
    }

    /**
     * Directions start from the real location, so they fail (with a message) until there is one.
     */
    private void showDirections(PlaceItem item) {
        try {
            // The pin's own double coordinates go into the URL. Any exception, from building the
            // URL or from starting the view intent, becomes a short error message.
            startActivity(new Intent(Intent.ACTION_VIEW, UrlUtil.composeMapDirectionsUrl(milanapp, item.lat, item.lng)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A point of the map with the Loc or Offer it stands for.
     */
    private static class PlaceItem extends OverlayItem {
        /**
         * Exact coordinates, kept because the GeoPoint holds only whole millionths of a degree;
         * showDirections uses them.
         */
        final double lat;
        final double lng;
        /**
         * Exactly one of loc and offer is set, depending on which extra list the pin came from;
         * showDetails relies on that.
         */
        final Loc loc;
        final Offer offer;

        PlaceItem(double lat, double lng, String title, String snippet, Loc loc, Offer offer) {
            super(LocationUtil.convertLatLngToGeoPoint(lat, lng), title, snippet);
            this.lat = lat;
            this.lng = lng;
            this.loc = loc;
            this.offer = offer;
        }
    }

    private class PlacesOverlay extends ItemizedOverlay<PlaceItem> {
        /**
         * Items in the order they were added; createItem(i) and onTap(index) index into it.
         */
        private final ArrayList<PlaceItem> _items = new ArrayList<PlaceItem>();

        PlacesOverlay() {
            // boundCenterBottom anchors the pin image's bottom centre on the point.
            super(boundCenterBottom(getResources().getDrawable(R.drawable.milan_lib_ui_map_pin, null)));
        }

        void add(PlaceItem item) {
            _items.add(item);
        }

        void done() {
            populate();
        }

        @Override
        protected PlaceItem createItem(int i) {
            return _items.get(i);
        }

        @Override
        public int size() {
            return _items.size();
        }

        @Override
        protected boolean onTap(int index) {
            showPlace(_items.get(index));
            // Returning true marks the tap as handled.
            return true;
        }
    }
}
