/*
 * Tests the locations list of a category, always entered by tapping a row on the home category
 * list, so the list screen gets the same intent a user's tap produces. setUp starts a server and
 * fixes a position that has results before any home screen loads, and tearDown stops the server
 * and the app. The tests cover paging on scroll, the pull-to-refresh header row, the buzz
 * category's info panel and its back handling, reopening a cached category, a list handed in after
 * low memory cleared the cache, and a failed load. server.posted shows what the screen sent back
 * to the server.
 */
package com.zalsanix.milan.ui.activity.lists;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitLoads;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.idle;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.rows;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.tap;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LocationsListActivityTest {

    private final MilanApp app = app();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The position is fixed in setUp because every test opens home first, and home's category
        // list needs a position that has data.
        fixAt(45.4642, 9.19);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void aCategoryPagesOnScrollAndATapTracksAndOpensTheLocation() throws Exception {
        // Row 3 after home's header is a paged category: ten locations on the first page and one
        // more on the next.
        LocationsListActivity screen = open(3);
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> rows(list) == 10 ? true : null);

        // Selecting the last item scrolls the list to its end, and that starts the next page's
        // load.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list) == 11 ? true : null);
        // Position 11 holds the eleventh location because position 0 is the refresh header.
        assertEquals("San Siro Sports Bar", ((Loc) list.getItemAtPosition(11)).getName());

        // Rows 1 and 11 are the first location and the one paged in, so a tap is checked on both
        // pages.
        for (int row : new int[] {1, 11}) {
            Loc loc = (Loc) list.getItemAtPosition(row);
            Intent show = tap(list, row);
            assertEquals(LocationShowActivity.class.getName(), show.getComponent().getClassName());
            assertEquals(loc.getId(), ((Loc) show.getParcelableExtra(LocationShowActivity.L_LOCATION)).getId());
        }
        // Each tap posts one click record, so two taps must give exactly two; the posts are sent
        // in the background, hence the wait.
        waitFor(() -> server.posted("location_clicks.xml").size() == 2 ? true : null);

        screen.findViewById(R.id.mapBttn).performClick();
        Intent map = nextStarted();
        assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
        ArrayList<Loc> onMap = map.getParcelableArrayListExtra("com.zalsanix.milan.m_locs");
        // The map gets every location loaded so far from both pages, which is 11.
        assertEquals(11, onMap.size());
    }

    @Test
    public void refreshRestartsAtPageOneAndTheRefreshRowOpensNothing() throws Exception {
        LocationsListActivity screen = open(3);
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> rows(list) == 10 ? true : null);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list) == 11 ? true : null);

        // Position 0 is the pull-to-refresh row; tap returns null because tapping it starts no
        // screen.
        assertNull(tap(list, 0));
        // A header refresh restarts at page one, so the list drops from eleven rows back to ten.
        list.findViewById(R.id.ptr_id_header).performClick();
        waitFor(() -> rows(list) == 10 ? true : null);
    }

    @Test
    public void theBuzzCategoryShowsTheBuzzListWithItsInfoPanel() throws Exception {
        // Row 2 after home's header is the buzz category.
        LocationsListActivity screen = open(2);
        ListView list = screen.findViewById(android.R.id.list);
        // The buzz request asks for every Nightlife location around, four of them; home's own
        // buzz list held only the two found by its keyword.
        waitFor(() -> rows(list) == 4 ? true : null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlBuzz).getVisibility());
        // The buzz layout shows its own panel and hides the banner ads.
        assertEquals(View.GONE, screen.findViewById(R.id.bannerAds).getVisibility());

        View info = screen.findViewById(R.id.svBuzzInfo);
        // The info button toggles the panel: the first click opens it and the second closes it.
        screen.findViewById(R.id.btnBuzzInfo).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        screen.findViewById(R.id.btnBuzzInfo).performClick();
        assertEquals(View.GONE, info.getVisibility());
        // Back closes an open panel first, and the screen only after.
        screen.findViewById(R.id.btnBuzzInfo).performClick();
        screen.onBackPressed();
        assertEquals(View.GONE, info.getVisibility());
        assertFalse(screen.isFinishing());

        list.setSelection(list.getCount() - 1);
        list.findViewById(R.id.ptr_id_header).performClick();
        // After scrolling to the end and refreshing, the list still holds four rows and hides the
        // next-page row, because the buzz list has no further page.
        waitFor(() -> rows(list) == 4 && screen.findViewById(R.id.lyNextPage).getVisibility() == View.GONE ? true : null);
        // With no panel open, back now finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCategoryOpenedAgainShowsItsCachedRowsOnceAndRecordsTheirViews() throws Exception {
        // Row 4 after home's header is a category with four locations.
        ListView first = open(4).findViewById(android.R.id.list);
        waitFor(() -> rows(first) == 4 ? true : null);
        // awaitLoads lets the first screen's background work finish, so the baseline taken next
        // already includes its view post.
        awaitLoads();
        int views = server.posted("location_views/bulk_create.xml").size();

        ListView again = open(4).findViewById(android.R.id.list);
        awaitLoads();
        idle();
        // After the loads and the idle, the reopened screen shows its four cached rows once, not
        // doubled.
        assertEquals(4, rows(again));
        // Opening the category again posts exactly one more bulk view record.
        waitFor(() -> server.posted("location_views/bulk_create.xml").size() == views + 1 ? true : null);
    }

    @Test
    public void aListHandedInShowsAfterTheCacheDroppedItsCategory() throws Exception {
        ListView first = open(4).findViewById(android.R.id.list);
        waitFor(() -> rows(first) == 4 ? true : null);
        // The intent is taken from home before the cache is cleared, so the list it carries is
        // still handed in after the category is gone from the cache.
        Intent again = homeTap(4);
        app.onLowMemory();

        LocationsListActivity screen = Robolectric.buildActivity(LocationsListActivity.class, again).setup().get();
        // No wait is needed: the rows come from the intent, so they are there as soon as the
        // screen is set up.
        assertEquals(4, rows(screen.findViewById(android.R.id.list)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFailedLoadClosesTheScreenWithoutAnErrorDialog() throws Exception {
        // The intent is taken while the server still runs, because home needs the server to load
        // its categories.
        Intent intent = homeTap(3);
        // Keeping the latest dialog means that any dialog opened later would be a different
        // object.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        server.stop();
        server = null;

        LocationsListActivity screen = Robolectric.buildActivity(LocationsListActivity.class, intent).setup().get();
        // With no server the load fails, and the screen closes itself.
        waitFor(() -> screen.isFinishing());
        // assertSame proves that no newer dialog appeared.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    private LocationsListActivity open(int row) throws Exception {
        return Robolectric.buildActivity(LocationsListActivity.class, homeTap(row)).setup().get();
    }

    /** Home as the user sees it, then a tap on its row at the given place after the header. */
    private static Intent homeTap(int row) throws Exception {
        CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        ListView categories = home.findViewById(android.R.id.list);
        // More than four items are awaited so that every row the tests tap, up to 4 after the
        // header, exists.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 4 ? true : null);
        // Adding the header count turns the caller's row into an adapter position; for example,
        // one header and row 3 tap position 4.
        return tap(categories, categories.getHeaderViewsCount() + row);
    }
}
