/*
 * Drives the featured offers, news and events and guide list screens through Robolectric against a
 * server started for each test. Each screen is reached the way a user reaches it: the out-of-area
 * screen's refresh button is clicked, and the intent that click starts is then built into the list
 * activity. The rows helper reads the names shown between a list's header and footer views, so
 * each test compares them against the served order. The position is fixed before any screen is
 * built, because a position with nothing around sends every screen to the out-of-area screen
 * instead.
 */
package com.zalsanix.milan.ui.activity.lists;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import apiserver.ApiServer;

/**
 * The featured offers, news and events and guide screens, opened by the out-of-area screen's
 * refresh (which starts their load first) or by the menu, on the server stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturedNewsGuideListsTest {

    /**
     * fromOutOfArea uses this application as the intent's context, and tearDown hands it to stop
     * together with the server.
     */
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
    public void featuredOffersShowTheOfferSlidesAroundTheUser() throws Exception {
        // The position is fixed before fromOutOfArea runs, because the refresh click starts the
        // load straight away.
        fixAt(45.4642, 9.19);
        // open first checks that the refresh really started the featured offers screen, and only
        // then builds that screen from the intent.
        Activity featured = open(FeaturedOffersListActivity.class, fromOutOfArea(R.string.title_featured_offers));

        // The expected names are in the served order, not sorted, so assertEquals also checks the
        // order of the rows.
        assertEquals(Arrays.asList("Free tiramisu", "Second pizza half price", "Island Spritz happy hour", "20% off the new season"),
                rows(featured, (Offer offer) -> offer.getHeadline()));
    }

    @Test
    public void newsAndEventsShowTheEventsAroundTheUser() throws Exception {
        fixAt(45.4642, 9.19);
        Activity news = open(OfferActivityListActivity.class, fromOutOfArea(R.string.title_news_events));

        assertEquals(Arrays.asList("Isola street food festival", "Navigli antiques market", "Brera design week"),
                rows(news, (NewsEvent event) -> event.get_headline()));
    }

    @Test
    public void theGuideShowsTheGuideLocationsAndATapOpensOneWithItsOffersInSections() throws Exception {
        fixAt(45.4642, 9.19);
        Activity guide = open(GuideListActivity.class, fromOutOfArea(R.string.title_guide));

        assertEquals(Arrays.asList("Trattoria del Duomo", "Caffe Galleria", "Brera Art Shop", "Castello Bookshop"),
                rows(guide, (Loc loc) -> loc.getName()));
        ListView list = guide.findViewById(android.R.id.list);
        // The position is the header count plus one, so this taps the second guide row, Caffe
        // Galleria, and not the first; header views shift every adapter position.
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + 1);
        Intent show = nextStarted();
        assertEquals(LocationShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("Caffe Galleria", ((Loc) show.getParcelableExtra(LocationShowActivity.L_LOCATION)).getName());
        // Building the started intent shows the location with its offers grouped under category
        // rows, and each category name carries its count in brackets.
        ListView offers = Robolectric.buildActivity(LocationShowActivity.class, show).setup().get().findViewById(R.id.locshow_offerlistview);
        assertEquals("Sweets & Coffee (2)", ((OfferCategory) offers.getAdapter().getItem(0)).get_category_name());
        // The count covers every item of the sectioned adapter.
        assertEquals(3, offers.getAdapter().getCount());
    }

    @Test
    public void nothingAroundTheUserOpensTheOutOfAreaScreenUnderEachTitle() throws Exception {
        // Nothing is served around 0,0, so each screen's own load comes back empty.
        fixAt(0, 0);
        Class<?>[] screens = {FeaturedOffersListActivity.class, OfferActivityListActivity.class, GuideListActivity.class};
        int[] titles = {R.string.title_featured_offers, R.string.title_news_events, R.string.title_guide};
        for (int i = 0; i < screens.length; i++) {
            // Each screen is built with no intent, so it loads by itself rather than through the
            // out-of-area refresh.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();

            // The out-of-area screen starts only once the load has come back, so the started
            // intent is awaited rather than read at once.
            Intent next = waitFor(() -> nextStarted());
            assertEquals(OutOfAreaActivity.class.getName(), next.getComponent().getClassName());
            // Each screen passes its own title, and the default of 0 makes a missing extra fail
            // the check.
            assertEquals(titles[i], next.getIntExtra(OutOfAreaActivity.TITLE_ID, 0));
            // The empty list screen finishes itself as it hands over to the out-of-area screen.
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void theListScreensShowTheBannersAroundTheUserInTurn() throws Exception {
        fixAt(45.4642, 9.19);
        GuideListActivity guide = Robolectric.buildActivity(GuideListActivity.class).setup().get();

        // The content description stays null until the first banner arrives, and that is what ends
        // this wait.
        waitFor(() -> guide.bannerView.getContentDescription());
        assertEquals("Second pizza half price", guide.bannerView.getContentDescription());
        // The served picture gives the banner its height.
        waitFor(() -> guide.bannerView.getHeight() > 0);
        // refreshBanner moves to the next banner, so the description changes from the first served
        // offer to the second.
        guide.refreshBanner();
        assertEquals("Espresso and brioche", guide.bannerView.getContentDescription());
    }

    /** The intent the out-of-area screen's refresh button starts, its load already running. */
    private Intent fromOutOfArea(int titleId) {
        // The title id is the extra that decides which list the refresh starts, and open's class
        // check confirms it.
        Intent intent = new Intent(app, OutOfAreaActivity.class).putExtra(OutOfAreaActivity.TITLE_ID, titleId);
        OutOfAreaActivity outOfArea = Robolectric.buildActivity(OutOfAreaActivity.class, intent).setup().get();
        // The click starts the list's load before the list screen exists, so the screen built from
        // the returned intent may find data already arriving.
        outOfArea.findViewById(R.id.header_button_refresh).performClick();
        return nextStarted();
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // This fails at once if the refresh started some other screen, for example the out-of-area
        // screen again.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<String> rows(Activity screen, Function<T, String> name) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        // The condition holds only once the adapter has more items than header views, so at least
        // one data row exists; it yields null rather than false until then.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() ? true : null);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        // Header and footer views are skipped at both ends; for example, one header, four data
        // rows and one footer give a count of 6, and the loop reads indexes 1 to 4.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            names.add(name.apply((T) adapter.getItem(i)));
        }
        return names;
    }
}
