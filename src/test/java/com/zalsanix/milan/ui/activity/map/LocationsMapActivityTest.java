/*
 * Drives the map screen with hand-built intents shaped like those other screens send: locations
 * under m_locs or offers under m_offers, plus a MapTitle. Taps are real touch events sent at the
 * pixel where a coordinate projects on the MapView, and the place dialog that opens is then read
 * and its buttons pressed. The positive button opens details, and the neutral one asks for
 * directions, which need a device position from LocationLoader.
 */
package com.zalsanix.milan.ui.activity.map;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.idle;
import static com.zalsanix.milan.TestApp.location;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivitySuper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LocationsMapActivityTest {

    private final MilanApp app = app();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        fixAt(45.4642, 9.19);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void aLocationStandsUnderItsTitleAndATapOffersItsDetailsAndDirections() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        // Handing this position to LocationLoader gives the screen a device fix, so directions can
        // start and use it as their saddr.
        LocationLoader.getInstance(app).onLocationChanged(here);
        Loc loc = location(1);
        // As the location screen starts it.
        ArrayList<Loc> locs = new ArrayList<Loc>();
        locs.add(loc);
        Intent intent = new Intent(app, LocationsMapActivity.class);
        intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locs);
        intent.putExtra("MapTitle", loc.getName());
        intent.putExtra("trackerViewName", loc.getName() + " Map Screen");
        LocationsMapActivity map = Robolectric.buildActivity(LocationsMapActivity.class, intent).setup().get();

        assertEquals("Trattoria del Duomo", ((TextView) map.findViewById(R.id.locations_map_header)).getText().toString());
        // For a location marker, the dialog's message is the address.
        AlertDialog place = tap(map, loc.getLat(), loc.getLng());
        assertEquals("Via Torino 12", shadowOf(place).getMessage().toString());
        press(place, DialogInterface.BUTTON_POSITIVE);
        Intent details = nextStarted();
        assertEquals(LocationShowActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, ((Loc) details.getParcelableExtra(LocationShowActivity.L_LOCATION)).getId());

        // Neutral opens a maps URL with ACTION_VIEW; its saddr equals the position given to
        // LocationLoader above, and its daddr is the tapped location.
        press(tap(map, loc.getLat(), loc.getLng()), DialogInterface.BUTTON_NEUTRAL);
        Intent directions = nextStarted();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("http://maps.google.com/maps?saddr=45.4642,9.19&daddr=45.4625,9.1865", directions.getDataString());
    }

    @Test
    public void anOfferStandsAtItsLocationAndOpensThatLocationOnceCachedElseItself() throws Exception {
        Loc pizzeria = location(3);
        // As the offer list starts it: offers of two places.
        ArrayList<Offer> offers = new ArrayList<Offer>(location(1).getOffers());
        // Offers of locations 1 and 3 share one map, so the tap must hit the marker at the
        // pizzeria's own coordinates.
        offers.addAll(pizzeria.getOffers());
        Intent intent = new Intent(app, LocationsMapActivity.class);
        intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", offers);
        intent.putExtra("MapTitle", app.getString(R.string.title_top_ranked_deals));
        LocationsMapActivity map = Robolectric.buildActivity(LocationsMapActivity.class, intent).setup().get();

        AlertDialog place = tap(map, pizzeria.getLat(), pizzeria.getLng());
        // For an offer marker, the message is the location's name instead of an address.
        assertEquals("Pizzeria Brera", shadowOf(place).getMessage().toString());
        press(place, DialogInterface.BUTTON_POSITIVE);
        Intent offer = nextStarted();
        assertEquals(OfferShowActivity.class.getName(), offer.getComponent().getClassName());
        // Location 3 is not yet in OfferLocationCacheManager, so the positive button falls back to
        // opening the offer itself, here offer 5.
        assertEquals(5, ((Offer) offer.getSerializableExtra(OfferShowActivitySuper.OFFER)).getId());

        // Once location 3 is cached under its id, the same press opens the location screen
        // instead.
        OfferLocationCacheManager.getInstance().addLocation(3, pizzeria);
        press(tap(map, pizzeria.getLat(), pizzeria.getLng()), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, ((Loc) nextStarted().getParcelableExtra(LocationShowActivity.L_LOCATION)).getId());

        // No fix of the device yet: directions cannot start.
        press(tap(map, pizzeria.getLat(), pizzeria.getLng()), DialogInterface.BUTTON_NEUTRAL);
        assertNull(nextStarted());
        // The toast text doubles as the failure message, so a mismatch shows which toast appeared.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }

    /**
     * Presses a dialog button, then calls idle so that the next nextStarted or toast check runs
     * after the press has been handled.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Projects the coordinate to a pixel on the current map and sends a down and an up at that
     * same pixel, forming a tap there; the latest dialog is then taken as the place dialog and
     * must be showing.
     */
    private static AlertDialog tap(LocationsMapActivity map, double lat, double lng) {
        MapView mapView = map.findViewById(R.id.map_view);
        Point pixel = mapView.getProjection().toPixels(LocationUtil.convertLatLngToGeoPoint(lat, lng), null);
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pixel.x, pixel.y, 0));
        AlertDialog place = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(place.isShowing());
        return place;
    }
}
