/*
 * Tests the nearby-locations list reached from home's menu, with the position fixed before the
 * menu is used. fromHomeMenu fixes the position, takes the intent the menu item starts, checks
 * that it targets the nearby list and builds that screen from it. One test pages, taps, then
 * refreshes both by the header and by choosing the menu item again; the other checks that a
 * position with nothing near sends the user to the out-of-area screen exactly once.
 */
package com.zalsanix.milan.ui.activity.lists;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.homeMenu;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.rows;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LocationsNearListActivityTest {

    private final MilanApp app = app();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void theMenuOpensLocationsNearThatPageRefreshAndOpenALocation() throws Exception {
        LocationsNearListActivity near = fromHomeMenu(45.4642, 9.19);
        ListView list = near.findViewById(android.R.id.list);
        waitFor(() -> rows(list) == 10 ? true : null);
        list.setSelection(list.getCount() - 1);
        // The first page holds ten locations, and scrolling to the end loads six more, 16 in all.
        waitFor(() -> rows(list) == 16 ? true : null);

        // Rows 1 and 16 are the first and the last location, one on each page; position 0 is the
        // refresh header.
        for (int row : new int[] {1, 16}) {
            Loc loc = (Loc) list.getItemAtPosition(row);
            shadowOf(list).performItemClick(row);
            Intent show = nextStarted();
            assertEquals(LocationShowActivity.class.getName(), show.getComponent().getClassName());
            assertEquals(loc.getId(), ((Loc) show.getParcelableExtra(LocationShowActivity.L_LOCATION)).getId());
        }
        // Each tap posts one click record, sent in the background.
        waitFor(() -> server.posted("location_clicks.xml").size() == 2 ? true : null);

        // A header refresh restarts at page one, back to ten rows.
        list.findViewById(R.id.ptr_id_header).performClick();
        waitFor(() -> rows(list) == 10 ? true : null);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list) == 16 ? true : null);
        // Choosing the menu item again on this same screen reloads the same list in place, so it
        // drops back to ten rows.
        shadowOf(near).clickMenuItem(R.id.menu_app_locations_near);
        waitFor(() -> rows(list) == 10 ? true : null);
    }

    @Test
    public void noLocationsNearOpenTheOutOfAreaScreen() throws Exception {
        LocationsNearListActivity near = fromHomeMenu(0, 0);
        // The out-of-area screen is awaited because it starts only after the empty load comes
        // back.
        Intent next = waitFor(() -> nextStarted());
        assertEquals(OutOfAreaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.string.title_locations_near, next.getIntExtra(OutOfAreaActivity.TITLE_ID, 0));
        assertTrue(near.isFinishing());
        // Opened once: any later screen is another's (home's own out-of-area screen).
        for (Intent later = nextStarted(); later != null; later = nextStarted()) {
            // A title other than this list's shows that the later screen came from home, not from
            // a second hand-over by the nearby list.
            assertNotEquals(R.string.title_locations_near, later.getIntExtra(OutOfAreaActivity.TITLE_ID, 0));
        }
    }

    private LocationsNearListActivity fromHomeMenu(double lat, double lng) {
        fixAt(lat, lng);
        // homeMenu returns the intent that this menu item starts from home.
        Intent intent = homeMenu(R.id.menu_app_locations_near);
        assertEquals(LocationsNearListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LocationsNearListActivity.class, intent).setup().get();
    }
}
