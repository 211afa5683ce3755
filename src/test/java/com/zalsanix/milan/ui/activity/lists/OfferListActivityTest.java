/*
 * Tests the top deals list and the time limited offers list, opened from home's category rows 1
 * and 0. Each test starts a server, fixes a position that has offers and begins with empty
 * favorites. Offers point to a location by id, and the OfferLocationCacheManager singleton holds
 * those locations, so opening an offer either reads the location from the cache or fetches it
 * first. assertOpensItsLocation checks that the location screen got the location whose id matches
 * the offer's location id. Saved offers go to the MilanFavoriteOffers preferences and to the
 * FavoriteOffersListManager singleton.
 */
package com.zalsanix.milan.ui.activity.lists;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitLoads;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.newFavorites;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.rows;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.tap;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import apiserver.ApiServer;

/** Top deals (OfferListActivity) and the time limited offers (LimitedTimeOfferListActivity). */
@RunWith(RobolectricTestRunner.class)
public class OfferListActivityTest {

    private final MilanApp app = app();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        fixAt(45.4642, 9.19);
        // Favorites start empty, so the two offers saved in the add-to-list test are the only
        // entries.
        newFavorites();
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void topDealsOpenTheOffersLocationFromTheCacheOrFetched() throws Exception {
        ListView list = topDeals().findViewById(android.R.id.list);
        waitFor(() -> rows(list) > 1 ? true : null);
        // Wait for the prefetch of every offer's location to end.
        waitFor(() -> {
            // Rows start at 1 because position 0 is not an offer; the check yields null until
            // every offer's location id is a key in the cache.
            for (int row = 1; row <= rows(list); row++) {
                if (!cached(list, row)) return null;
            }
            return true;
        });
        // awaitLoads lets any background work still running finish, so nothing can refill the
        // cache after the clear below.
        awaitLoads();

        // With the location cached, the tap starts the location screen at once.
        assertOpensItsLocation(list, 1, tap(list, 1));
        // Emptying the cache forces the next tap to fetch the location first.
        OfferLocationCacheManager.getInstance().getOfferLocations().clear();
        // The tap therefore starts nothing at once and returns null; the location screen starts
        // only after the fetch, which is why it is awaited next.
        assertNull(tap(list, 2));
        assertOpensItsLocation(list, 2, waitFor(() -> nextStarted()));
    }

    @Test
    public void theAddToListBarSavesTheOfferAndReloadsTheFavorites() throws Exception {
        ListView list = topDeals().findViewById(android.R.id.list);
        waitFor(() -> rows(list) > 1 ? true : null);

        for (int row : new int[] {1, 2}) {
            // The add-to-list bar is clicked on a newly built view for rows 1 and 2.
            list.getAdapter().getView(row, null, list).findViewById(R.id.ly_bottom_offer_content).performClick();
        }
        SharedPreferences book = app.getSharedPreferences("MilanFavoriteOffers", Context.MODE_PRIVATE);
        // Each saved offer is one preference entry, so two clicks give two entries.
        assertEquals(2, book.getAll().size());
        FavoriteOffersListManager favorites = FavoriteOffersListManager.getInstance(null, null);
        // The favorites reload runs in the background; getHasList together with a size of two
        // shows it has finished with both offers.
        waitFor(() -> favorites.getHasList() && favorites.getOfferList().size() == 2 ? true : null);
        for (int row : new int[] {1, 2}) {
            // A newly built row view reflects the saved state, so its label shows the added text.
            TextView label = list.getAdapter().getView(row, null, list).findViewById(R.id.lbl_add_to_fav);
            assertEquals(app.getString(R.string.coupon_added_to_shopping_list), label.getText().toString());
        }
    }

    @Test
    public void theMenusLocationChoiceIsPassedBackAsOk() throws Exception {
        OfferListActivity deals = topDeals();
        shadowOf(deals).clickMenuItem(R.id.menu_app_radius_select);
        ShadowActivity.IntentForResult choice = shadowOf(deals).getNextStartedActivityForResult();
        assertEquals(RadiusSelectActivity.class.getName(), choice.intent.getComponent().getClassName());
        // The radius menu item starts the selection screen for a result with request code 1.
        assertEquals(1, choice.requestCode);

        shadowOf(deals).receiveResult(choice.intent, Activity.RESULT_OK, null);
        // Passing RESULT_OK back makes the list screen set its own result to OK, so the choice
        // reaches whichever screen started it.
        assertEquals(Activity.RESULT_OK, shadowOf(deals).getResultCode());
    }

    @Test
    public void timeLimitedOffersShowTheirTimeLeftAndOpenTheirLocation() throws Exception {
        // Row 0 after home's header is the time limited offers.
        ListView list = Robolectric.buildActivity(LimitedTimeOfferListActivity.class, fromHome(0)).setup().get().findViewById(android.R.id.list);
        waitFor(() -> rows(list) > 1 ? true : null);

        for (int row : new int[] {1, 2}) {
            Offer offer = (Offer) list.getItemAtPosition(row);
            TextView timeLeft = list.getAdapter().getView(row, null, list).findViewById(R.id.timeleftvalue);
            assertTrue(timeLeft.getText().toString().endsWith(" days"));
            // The label ends in " days" and matches the offer's own time left text unchanged.
            assertEquals(offer.getTime_left(), timeLeft.getText().toString());
            shadowOf(list).performItemClick(row);
            // The location screen is awaited because the location may have to be fetched first.
            assertOpensItsLocation(list, row, waitFor(() -> nextStarted()));
        }
    }

    @Test
    public void noTimeLimitedOffersOpenTheOutOfAreaScreenWhoseRefreshLoadsThemAgain() throws Exception {
        // Nothing is served around 0,0, so the time limited list comes back empty.
        fixAt(0, 0);
        LimitedTimeOfferListActivity empty = Robolectric.buildActivity(LimitedTimeOfferListActivity.class).setup().get();
        Intent outOfArea = waitFor(() -> nextStarted());
        assertEquals(R.string.title_time_limited_offers, outOfArea.getIntExtra(OutOfAreaActivity.TITLE_ID, 0));
        assertTrue(empty.isFinishing());

        // The position is moved back to one with offers before the refresh, so the reloaded list
        // is not empty.
        fixAt(45.4642, 9.19);
        OutOfAreaActivity screen = Robolectric.buildActivity(OutOfAreaActivity.class, outOfArea).setup().get();
        // The refresh starts the time limited list again, because the title id passed in names
        // that list.
        screen.findViewById(R.id.header_button_refresh).performClick();
        Intent again = nextStarted();
        assertEquals(LimitedTimeOfferListActivity.class.getName(), again.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(LimitedTimeOfferListActivity.class, again).setup().get().findViewById(android.R.id.list);
        waitFor(() -> rows(list) > 1 ? true : null);
    }

    private OfferListActivity topDeals() throws Exception {
        return Robolectric.buildActivity(OfferListActivity.class, fromHome(1)).setup().get();
    }

    /** Home, then a tap on its row at the given place after the header (0 time limited, 1 top deals). */
    private Intent fromHome(int row) throws Exception {
        CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        ListView categories = home.findViewById(android.R.id.list);
        waitFor(() -> rows(categories) > 2 ? true : null);
        // Adding the header count turns the caller's row into an adapter position.
        return tap(categories, categories.getHeaderViewsCount() + row);
    }

    private void assertOpensItsLocation(ListView list, int row, Intent intent) {
        assertEquals(LocationShowActivity.class.getName(), intent.getComponent().getClassName());
        Loc loc = intent.getParcelableExtra(LocationShowActivity.L_LOCATION);
        // The item is cast to Offer, so the row must be an offer row and not the header.
        assertEquals(((Offer) list.getItemAtPosition(row)).getLocation_id(), loc.getId());
    }

    private static boolean cached(ListView list, int row) {
        // An offer counts as cached when the cache map has a key for its location id.
        return OfferLocationCacheManager.getInstance().getOfferLocations().containsKey(((Offer) list.getItemAtPosition(row)).getLocation_id());
    }
}
