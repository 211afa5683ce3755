/*
 * Exercises the out-of-area screen under Robolectric, with a local API server started before each
 * test and stopped after it. Each test starts the screen with a title resource in the TITLE_ID
 * extra. It then drives the header buttons and checks the message shown, the load that begins, the
 * next activity started and whether the screen finishes. The screen's behaviour follows from that
 * one extra, so a single table walks every title through the same checks. The last test reaches
 * the screen through the real near lists instead, then moves the fix back into range before
 * refreshing.
 */
package com.zalsanix.milan.ui.activity.outofarea;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitLoads;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.homeMenu;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.rows;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.text;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.GuideListActivity;
import com.zalsanix.milan.ui.activity.lists.LimitedTimeOfferListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class OutOfAreaActivityTest {

    /**
     * The application instance from TestApp, on which every string lookup and manager singleton in
     * these tests is built.
     */
    private final MilanApp app = app();
    /**
     * Set in setUp and passed to stop in tearDown together with the app.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Every test starts from this fix. Only the near-list test moves it, first away and then
        // back to these same coordinates.
        fixAt(45.4642, 9.19);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void eachTitleGetsItsLayoutAndItsRefreshStartsTheMatchingLoadAndScreen() {
        MilanTaskRunnerManager tasks = MilanTaskRunnerManager.getInstance(app);
        // Columns are the title, the message the layout must show, the activity a refresh must
        // start, and the load flag that must already be true once the click returns. Null in the
        // last two columns marks a layout without a refresh button.
        Object[][] titles = {
                {R.string.title_featured_offers, R.string.warning_please_check_back, FeaturedOffersListActivity.class, (BooleanSupplier) tasks::isLoadingCampaignPictures},
                {R.string.title_news_events, R.string.warning_guide_events_no_items, OfferActivityListActivity.class, (BooleanSupplier) tasks::isLoadingNewsEvents},
                {R.string.title_guide, R.string.warning_guide_list_no_items, GuideListActivity.class, (BooleanSupplier) tasks::isLoadingGuideLocations},
                {R.string.title_categories, R.string.warning_please_check_back, CategoryListActivity.class, (BooleanSupplier) tasks::isLoadCategoriesRunning},
                {R.string.title_locations_near, R.string.warning_please_check_back, LocationsNearListActivity.class,
                        (BooleanSupplier) () -> LocationsNearListManager.getInstance(app).isLoadingLocations()},
                {R.string.title_offers_near, R.string.warning_offer_list_no_items, OfferNearListActivity.class,
                        (BooleanSupplier) () -> OffersNearListManager.getInstance(app).isLoadingOffersNear()},
                {R.string.title_top_ranked_deals, R.string.warning_offer_list_no_items, OfferListActivity.class, (BooleanSupplier) tasks::isLoadingTopTenOffers},
                {R.string.title_time_limited_offers, R.string.warning_offer_list_no_items, LimitedTimeOfferListActivity.class, (BooleanSupplier) tasks::isLoadingLimitedOffers},
                // The coupon book has nothing to reload: no refresh button.
                {R.string.title_favorite_offers, R.string.coupon_no_offers, null, null}};
        for (Object[] title : titles) {
            // Each row gets a fresh screen, because a refresh leaves the previous one finishing.
            OutOfAreaActivity screen = start((Integer) title[0]);
            assertEquals(app.getString((Integer) title[0]), text(screen, R.id.titleBarTitle));
            TextView message = screen.findViewById(R.id.txt_message);
            // The message view's id depends on the layout the title selects, so txt_message is
            // tried first and TextView01 after it.
            if (message == null) {
                message = screen.findViewById(R.id.TextView01);
            }
            assertEquals(app.getString((Integer) title[1]), message.getText().toString());

            View refresh = screen.findViewById(R.id.header_refresh_container);
            // Only the coupon-book row has a null class, and its refresh container must be hidden.
            if (title[2] == null) {
                assertEquals(View.GONE, refresh.getVisibility());
                // There is nothing to click, so the load and start checks are skipped for this
                // row.
                continue;
            }
            assertEquals(View.VISIBLE, refresh.getVisibility());
            screen.findViewById(R.id.header_button_refresh).performClick();
            // The flag is read before any waiting, so the load must already be under way when
            // performClick returns. The title string is the failure message, which names the
            // failing row.
            assertTrue(app.getString((Integer) title[0]), ((BooleanSupplier) title[3]).getAsBoolean());
            assertEquals(((Class<?>) title[2]).getName(), nextStarted().getComponent().getClassName());
            // A refresh replaces the screen with the list rather than stacking the list on top of
            // it.
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void theSettingsButtonOpensTheMenuAndTheLinkTheWebsite() {
        // SettingsWatch is used so that the settings button's call to openOptionsMenu is recorded
        // instead of opening a real menu.
        Intent intent = new Intent(app, SettingsWatch.class).putExtra(OutOfAreaActivity.TITLE_ID, R.string.title_categories);
        SettingsWatch screen = Robolectric.buildActivity(SettingsWatch.class, intent).setup().get();
        screen.findViewById(R.id.button_settings).performClick();
        assertTrue(screen.menuOpened);

        // TextView03 is the website link. It must start the web viewer with the app_website string
        // in the "url" extra.
        screen.findViewById(R.id.TextView03).performClick();
        Intent web = nextStarted();
        assertEquals(WebSiteViewerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(app.getString(R.string.app_website), web.getStringExtra("url"));
    }

    @Test
    public void aLocationChosenFromTheHomeButtonOpensTheListOfTheTitleAndACancelledOneStays() {
        OutOfAreaActivity screen = start(R.string.title_offers_near);
        // Cancel comes first on the same screen. The screen must stay open after a cancelled
        // choice, or the second click on the home button would have nothing to act on.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            screen.findViewById(R.id.header_button_home).performClick();
            Intent choice = nextStarted();
            // The expected class comes from the app's getLocationSelectClass, so this check
            // follows whatever class the app configures.
            assertEquals(app.getLocationSelectClass().getName(), choice.getComponent().getClassName());
            shadowOf(screen).receiveResult(choice, result, null);
            // The screen finishes only when the choice came back OK.
            assertEquals(result == Activity.RESULT_OK, screen.isFinishing());
        }
        // Only the OK result starts a list, and the list is the one matching the title.
        assertEquals(OfferNearListActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The cancelled round started nothing, so the queue is now empty.
        assertNull(nextStarted());
    }

    @Test
    public void theRefreshOfAnEmptyNearListShowsPageOneOnceBackInTheArea() throws Exception {
        // Each row holds the home-menu item id, the list it opens and the text expected first on
        // page one.
        Object[][] lists = {{R.id.menu_app_locations_near, LocationsNearListActivity.class, "Caffe Galleria"},
                {R.id.menu_app_offers_near, OfferNearListActivity.class, "Espresso and brioche"}};
        for (Object[] near : lists) {
            // At this fix the list started from the home menu gives way to the out-of-area screen.
            // The next statement waits for the intent that starts that screen.
            fixAt(0, 0);
            Robolectric.buildActivity(((Class<?>) near[1]).asSubclass(Activity.class), homeMenu((Integer) near[0])).setup();
            // waitFor polls nextStarted until the list has started the out-of-area screen, then
            // builds the screen from that intent.
            OutOfAreaActivity screen = Robolectric.buildActivity(OutOfAreaActivity.class, waitFor(() -> nextStarted())).setup().get();
            // Lets the loads begun by the list settle before the fix moves back into range.
            awaitLoads();
            fixAt(45.4642, 9.19);
            // With the in-area fix restored, the refresh starts the same list again.
            screen.findViewById(R.id.header_button_refresh).performClick();

            Activity list = Robolectric.buildActivity(((Class<?>) near[1]).asSubclass(Activity.class), nextStarted()).setup().get();
            ListView rows = list.findViewById(android.R.id.list);
            // Waits until the list holds 10 rows, that is, until page one has loaded.
            waitFor(() -> rows(rows) == 10 ? true : null);
            // Position 1 is compared. Its type selects between the Loc name and the Offer
            // headline, so one check serves both lists.
            Object first = rows.getItemAtPosition(1);
            assertEquals(near[2], first instanceof Loc ? ((Loc) first).getName() : ((Offer) first).getHeadline());
        }
    }

    /** The screen as it is, but noting that the options menu was asked to open. */
    public static class SettingsWatch extends OutOfAreaActivity {
        /**
         * Set only by the openOptionsMenu override below.
         */
        boolean menuOpened;

        @Override
        public void openOptionsMenu() {
            menuOpened = true;
        }
    }

    /**
     * Starts the screen through its whole setup lifecycle, with the title as the only extra.
     */
    private OutOfAreaActivity start(int title) {
        Intent intent = new Intent(app, OutOfAreaActivity.class).putExtra(OutOfAreaActivity.TITLE_ID, title);
        return Robolectric.buildActivity(OutOfAreaActivity.class, intent).setup().get();
    }
}
