/*
 * Checks the near-offers list, opened through the intent home's menu sends, against a local API
 * server. The tests poll row counts to follow paging and keyword search. They then check what the
 * screen hands on: to the location screen on a row tap, to the map, and back to its caller after a
 * location choice. The map test empties the shared top-deals list before clicking, which shows
 * that the map is fed from this screen's own loaded offers.
 */
package com.zalsanix.milan.ui.activity.lists;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitLoads;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.homeMenu;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.rows;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Date;

import apiserver.ApiServer;

/** Offers near, reached from home's menu. */
@RunWith(RobolectricTestRunner.class)
public class OfferNearListActivityTest {

    private final MilanApp app = app();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server and a fixed device position, so every list loads the same
        // served rows in the same order.
        server = startServer();
        fixAt(45.4642, 9.19);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void offersNearPageOnScrollAndATapOpensTheOffersLocation() throws Exception {
        OfferNearListActivity screen = open();
        ListView list = screen.findViewById(android.R.id.list);
        // The supplier returns null while the condition fails and true once it holds, so waitFor
        // keeps polling until the first page of 10 rows has loaded.
        waitFor(() -> rows(list) == 10 ? true : null);

        // Selecting the last row scrolls to the end, which makes the screen fetch another page, so
        // the count must grow past 10.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list) > 10 ? true : null);

        // Row 1 comes from the first page, and row 11 exists only once a later page has arrived,
        // so taps are checked on both.
        for (int row : new int[] {1, 11}) {
            Offer offer = (Offer) list.getItemAtPosition(row);
            shadowOf(list).performItemClick(row);
            Intent location = waitFor(() -> nextStarted());
            assertEquals(LocationShowActivity.class.getName(), location.getComponent().getClassName());
            // The started screen must carry the Loc whose id equals the tapped offer's location
            // id.
            assertEquals(offer.getLocation_id(), ((Loc) location.getParcelableExtra(LocationShowActivity.L_LOCATION)).getId());
        }
    }

    @Test
    public void theSearchBarFiltersByKeywordAndAnEmptyKeywordListsThemAll() throws Exception {
        OfferNearListActivity screen = open();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lySearchBar).getVisibility());
        waitFor(() -> rows(list) == 10 ? true : null);

        search(screen, "spritz");
        // Two served offers match; headline and subheading are joined and lowercased, so the
        // keyword may appear in either field in any case.
        waitFor(() -> rows(list) == 2 ? true : null);
        for (int row : new int[] {1, 2}) {
            Offer offer = (Offer) list.getItemAtPosition(row);
            assertTrue((offer.getHeadline() + offer.getSubheading()).toLowerCase().contains("spritz"));
        }

        // An empty keyword still runs a search, and it brings back the full first page of 10.
        search(screen, "");
        waitFor(() -> rows(list) == 10 ? true : null);
    }

    @Test
    public void theMapShowsTheOffersNearEvenWithoutTopDeals() throws Exception {
        OfferNearListActivity screen = open();
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> rows(list) == 10 ? true : null);
        awaitLoads();
        // awaitLoads comes first, so the loaders cannot fill the shared list again; emptying it
        // then proves that the 10 offers reaching the map's m_offers extra come from this screen.
        OfferListManager.getInstance().setOfferList(new ArrayList<Offer>());

        screen.findViewById(R.id.mapBttn).performClick();
        Intent map = nextStarted();
        assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
        ArrayList<Offer> onMap = map.getParcelableArrayListExtra("com.zalsanix.milan.m_offers");
        assertEquals(10, onMap.size());
    }

    @Test
    public void theMenusLocationChoiceClearsTheCachedListsAndIsPassedBackAsOk() throws Exception {
        OfferNearListActivity screen = open();
        // A data set cached under key 1 lets the test see whether the location choice clears the
        // cache.
        LocationsListsCacheManager.getInstance().addLocationDataSet("1", new ArrayList<Loc>(), new Date());

        shadowOf(screen).clickMenuItem(R.id.menu_app_radius_select);
        // The menu starts the choice screen for a result with request code 1; answering it with
        // RESULT_OK must set RESULT_OK as this screen's own result and drop key 1.
        ShadowActivity.IntentForResult choice = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1, choice.requestCode);
        shadowOf(screen).receiveResult(choice.intent, Activity.RESULT_OK, null);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(LocationsListsCacheManager.getInstance().containsKey("1"));
    }

    private OfferNearListActivity open() {
        // setup() takes the screen through create, start and resume before the test reads its
        // views.
        return Robolectric.buildActivity(OfferNearListActivity.class, homeMenu(R.id.menu_app_offers_near)).setup().get();
    }

    /**
     * Fills the search field, then presses search; callers wait on the row count because results
     * arrive after the click.
     */
    private static void search(OfferNearListActivity screen, String keyword) {
        ((EditText) screen.findViewById(R.id.txt_search)).setText(keyword);
        screen.findViewById(R.id.btn_search).performClick();
    }
}
