/*
 * Exercises the home screen, CategoryListActivity. The tests cover loading categories at the Milan
 * fix, the screen each row opens, the hand-off to OutOfAreaActivity when a fix at 0, 0 yields no
 * categories, a refresh using a fix that arrives later, and the distance a pull-down must travel
 * to start a refresh. tap returns the Intent started by tapping a list position, and rows counts
 * the list's rows. Row positions are always offset by the list's header views.
 */
package com.zalsanix.milan.ui.activity.lists;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitLoads;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.idle;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.rows;
import static com.zalsanix.milan.TestApp.simulateFix;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.tap;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CategoryListActivityTest {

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
    public void homeLoadsTheCategoriesAndEachTapOpensItsScreen() throws Exception {
        fixAt(45.4642, 9.19);
        CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        final ListView list = home.findViewById(android.R.id.list);
        // The condition yields null rather than false until the adapter holds more rows than just
        // its headers.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() ? true : null);

        int first = list.getHeaderViewsCount();
        assertEquals(LimitedTimeOfferListActivity.class.getName(), tap(list, first).getComponent().getClassName());
        assertEquals(OfferListActivity.class.getName(), tap(list, first + 1).getComponent().getClassName());
        Intent buzz = tap(list, first + 2);
        assertEquals(LocationsListActivity.class.getName(), buzz.getComponent().getClassName());
        // The local buzz row passes a category named from the title_local_buzz string.
        assertEquals(app.getString(R.string.title_local_buzz), category(buzz).getName());
        Intent server = tap(list, first + 3);
        assertEquals(LocationsListActivity.class.getName(), server.getComponent().getClassName());
        // The first server category row passes category 1, Food & Drink, to LocationsListActivity.
        assertEquals(1, category(server).getId());
        assertEquals("Food & Drink", category(server).getName());
    }

    @Test
    public void noCategoriesOpenTheOutOfAreaScreen() throws Exception {
        // With the fix at 0, 0 no categories come back, so home starts OutOfAreaActivity with its
        // own title id and finishes itself.
        fixAt(0, 0);
        CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();

        Intent next = waitFor(() -> nextStarted());
        assertEquals(OutOfAreaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.string.title_categories, next.getIntExtra(OutOfAreaActivity.TITLE_ID, 0));
        assertTrue(home.isFinishing());
    }

    @Test
    public void aGpsFixArrivingAfterACategoryListIsUsedByHomesRefresh() throws Exception {
        simulateFix(45.4642, 9.19);
        ActivityController<CategoryListActivity> home = Robolectric.buildActivity(CategoryListActivity.class).setup();
        ListView list = home.get().findViewById(android.R.id.list);
        waitFor(() -> rows(list) > 4 ? true : null);
        Intent restaurants = tap(list, list.getHeaderViewsCount() + 4);
        // Pausing home, showing the category screen until its 4 rows load, then pausing that
        // screen and resuming home, reproduces going into a category and back.
        home.pause();
        ActivityController<LocationsListActivity> category = Robolectric.buildActivity(LocationsListActivity.class, restaurants).setup();
        waitFor(() -> rows(category.get().findViewById(android.R.id.list)) == 4 ? true : null);
        category.pause();
        home.resume();

        // This fix arrives after the category list was already used. Tapping the refresh header
        // then opens OutOfAreaActivity, which shows the refresh asked with the new fix at 0, 0,
        // where there are no categories.
        simulateFix(0, 0);
        list.findViewById(R.id.ptr_id_header).performClick();
        assertEquals(OutOfAreaActivity.class.getName(), waitFor(() -> nextStarted()).getComponent().getClassName());
    }

    @Test
    public void aDragDownPastTheHeaderAtTheTopRefreshesAndAShortOneDoesNot() throws Exception {
        fixAt(45.4642, 9.19);
        CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        waitFor(() -> rows(list) > 4 ? true : null);
        awaitLoads();
        // Waiting for the rows, for the loads to end and for the looper to idle makes sure no
        // category load from startup is still running. Otherwise isLoadCategoriesRunning would
        // already be true before any drag.
        idle();
        MilanTaskRunnerManager tasks = MilanTaskRunnerManager.getInstance(app);
        // The height of the refresh header is the distance a drag must pass to start a refresh.
        int header = list.findViewById(R.id.ptr_id_header).getHeight();

        // With a header of, say, 100 px, a 50 px drag starts no load, while a 110 px drag starts
        // one.
        drag(list, header / 2);
        assertFalse(tasks.isLoadCategoriesRunning());
        drag(list, header + 10);
        assertTrue(tasks.isLoadCategoriesRunning());
    }

    /**
     * Sends a down event at y 5, then a move and an up at y 5 plus the distance, all at x 20. The
     * list sees one straight pull of that length.
     */
    private static void drag(ListView list, float distance) {
        float y = 5;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20, y, 0));
            y = 5 + distance;
        }
    }

    private static Category category(Intent intent) {
        return intent.getParcelableExtra(LocationsListActivity.CATEGORY);
    }
}
