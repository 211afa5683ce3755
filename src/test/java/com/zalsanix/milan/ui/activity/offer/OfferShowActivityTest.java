/*
 * Tests the offer detail screen on intents gathered the way a user gets them: home, top deals, the
 * first deal's location, then each offer row there. Rating, coupon-book, share and image tests
 * judge each action by the server's posted bodies, the favorites preferences and the started
 * intents. Several tests build a second screen for the same intent, to show that state stored by
 * an action is read back on a fresh start. setUp calls newFavorites before every test, and the
 * coupon-book counts rely on that.
 */
package com.zalsanix.milan.ui.activity.offer;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.homeMenu;
import static com.zalsanix.milan.TestApp.newFavorites;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferListActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class OfferShowActivityTest {

    private final MilanApp app = app();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        fixAt(45.4642, 9.19);
        newFavorites();
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void likeAndDislikePostTheRatingAndTheScreenKeepsIt() throws Exception {
        List<Intent> offers = offerScreensOfTheFirstTopDeal();
        // Each click is made on its own new screen, and the like and the dislike go to different
        // offers, so ratingOf can tell their posts apart by offer id.
        show(offers.get(0)).findViewById(R.id.offershow_button_like).performClick();
        show(offers.get(1)).findViewById(R.id.offershow_button_dislike).performClick();

        // The ratings post asynchronously, so the test waits for two ratings.xml bodies; a like is
        // sent as value 1 and a dislike as -1.
        waitFor(() -> server.posted("ratings.xml").size() == 2 ? true : null);
        assertTrue(ratingOf(offers.get(0)).contains("<value>1</value>"));
        assertTrue(ratingOf(offers.get(1)).contains("<value>-1</value>"));
        // A fresh screen for the liked offer shows the stored rating: like is disabled, while
        // dislike stays enabled.
        OfferShowActivity liked = show(offers.get(0));
        assertFalse(liked.findViewById(R.id.offershow_button_like).isEnabled());
        assertTrue(liked.findViewById(R.id.offershow_button_dislike).isEnabled());
        assertFalse(show(offers.get(1)).findViewById(R.id.offershow_button_dislike).isEnabled());
    }

    @Test
    public void addToCouponBookStoresTheIdOnceAndReloadsTheFavorites() throws Exception {
        List<Intent> offers = offerScreensOfTheFirstTopDeal();
        // The coupon book lives in this preferences file, with each offer stored under its id as
        // both key and value.
        SharedPreferences book = app.getSharedPreferences("MilanFavoriteOffers", Context.MODE_PRIVATE);
        for (Intent offer : offers) {
            show(offer).findViewById(R.id.header_button_add_offer).performClick();
            assertEquals(app.getString(R.string.coupon_added_offer), ShadowToast.getTextOfLatestToast());
            String id = String.valueOf(offer(offer).getId());
            assertEquals(id, book.getString(id, null));
        }
        FavoriteOffersListManager favorites = FavoriteOffersListManager.getInstance(null, null);
        // Adding also reloads the favorites manager; the wait ends once its list holds one offer
        // per added screen.
        waitFor(() -> favorites.getHasList() && favorites.getOfferList().size() == offers.size() ? true : null);

        // A second add of the same offer toasts that it is already there and writes nothing, so
        // the file still holds one key per offer.
        show(offers.get(0)).findViewById(R.id.header_button_add_offer).performClick();
        assertEquals(app.getString(R.string.coupon_already_has_offer), ShadowToast.getTextOfLatestToast());
        assertEquals(offers.size(), book.getAll().size());
    }

    @Test
    public void shareGoesThroughTheChooserToFacebookTwitterAndEmail() throws Exception {
        Intent offer = offerScreensOfTheFirstTopDeal().get(0);
        OfferShowActivity screen = show(offer);
        String headline = offer(offer).getHeadline();

        // Chooser items 0, 1 and 2 lead to Facebook, Twitter and email, in that order.
        Intent facebook = share(screen, 0);
        assertEquals(FacebookShareActivity.class.getName(), facebook.getComponent().getClassName());
        assertTrue(facebook.getStringExtra("facebook.attachment").contains(headline));
        Intent twitter = share(screen, 1);
        assertEquals(TwitterAuthActivity.class.getName(), twitter.getComponent().getClassName());
        // The tweet carries the offer's link path with its id.
        assertTrue(twitter.getStringExtra("content.to.tweet").contains("/offers/" + offer(offer).getId()));
        Intent email = share(screen, 2);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(headline, email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Three registrations, one per service, and the tweet text.
        waitFor(() -> server.posted("offer_shares.xml").size() == 4 ? true : null);
        // The posted bodies are joined, so each service name is found whichever post carries it.
        String posted = String.join("", server.posted("offer_shares.xml"));
        for (String service : new String[] {"Facebook", "Twitter", "Email"}) {
            assertTrue(posted.contains("<service>" + service + "</service>"));
        }
    }

    @Test
    public void theImageZoomsInAndOutAndOnlyTheCouponBookShowsTheMap() throws Exception {
        OfferShowActivity screen = show(offerScreensOfTheFirstTopDeal().get(0));
        // The served picture loads, so its area stays and the zoom shows it.
        waitFor(() -> screen.findViewById(R.id.pb_offer_image_load).getVisibility() == View.GONE ? true : null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_offershow_image_wraper).getVisibility());
        // The zoomed view already holds the drawable before any zoom is opened.
        assertNotNull(((ImageView) screen.findViewById(R.id.img_offer_zoomed_image)).getDrawable());
        View zoomed = screen.findViewById(R.id.rl_offer_zoomed_image);
        // Both the zoom button and a tap on the image open the zoomed view, and zoom out hides it
        // with GONE each time.
        for (int opener : new int[] {R.id.btn_offer_image_zoom, R.id.rl_offershow_image_wraper}) {
            screen.findViewById(opener).performClick();
            assertEquals(View.VISIBLE, zoomed.getVisibility());
            screen.findViewById(R.id.btn_offer_image_zoom_out).performClick();
            assertEquals(View.GONE, zoomed.getVisibility());
        }
        // Reached through top deals, the screen hides its map button.
        assertEquals(View.GONE, screen.findViewById(R.id.ly_btn_offer_map).getVisibility());

        // Writing id 3 in the book's id-to-id form makes offer 3 a favorite without going through
        // the offer screen.
        app.getSharedPreferences("MilanFavoriteOffers", Context.MODE_PRIVATE).edit().putString("3", "3").commit();
        FavoriteOffersListActivity book = Robolectric.buildActivity(FavoriteOffersListActivity.class, homeMenu(R.id.menu_app_coupon_book)).setup().get();
        ListView list = book.findViewById(android.R.id.list);
        // The book list must reach three adapter rows before row 2 is tapped; the intent it starts
        // opens the offer screen as seen from the book.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 ? true : null);
        shadowOf(list).performItemClick(2);
        OfferShowActivity fromBook = show(nextStarted());

        // From the book, the map button sends the offer as the first m_offers entry and titles the
        // map with its location's name.
        fromBook.findViewById(R.id.ly_btn_offer_map).performClick();
        Intent map = nextStarted();
        assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
        ArrayList<Offer> onMap = map.getParcelableArrayListExtra("com.zalsanix.milan.m_offers");
        assertEquals(3, onMap.get(0).getId());
        assertEquals(onMap.get(0).getLocation_name(), map.getStringExtra("MapTitle"));
    }

    /** Home, top deals, the first deal's location, then a tap on each of its offers there. */
    private List<Intent> offerScreensOfTheFirstTopDeal() throws Exception {
        CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        ListView categories = home.findViewById(android.R.id.list);
        // The category rows come from the server after setup returns, so the test waits for more
        // than two before tapping.
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 2 ? true : null);
        // The row one past the headers starts the top-deals list, and its started intent builds
        // that screen directly.
        shadowOf(categories).performItemClick(categories.getHeaderViewsCount() + 1);
        OfferListActivity deals = Robolectric.buildActivity(OfferListActivity.class, nextStarted()).setup().get();
        ListView dealsList = deals.findViewById(android.R.id.list);
        // Row 1 of the deals is tapped; the location screen it starts may be recorded later, so
        // nextStarted is polled through waitFor.
        waitFor(() -> dealsList.getAdapter() != null && dealsList.getAdapter().getCount() > 1 ? true : null);
        shadowOf(dealsList).performItemClick(1);
        Intent location = waitFor(() -> nextStarted());
        LocationShowActivity place = Robolectric.buildActivity(LocationShowActivity.class, location).setup().get();

        ListView offers = place.findViewById(R.id.locshow_offerlistview);
        List<Intent> screens = new ArrayList<Intent>();
        // The loop starts at row 1, past the section header, collecting each offer's started
        // intent in order; exactly two are expected, and the rating test's indexes 0 and 1 depend
        // on that.
        for (int row = 1; row < offers.getAdapter().getCount(); row++) {
            shadowOf(offers).performItemClick(row);
            screens.add(nextStarted());
        }
        assertEquals(2, screens.size());
        return screens;
    }

    private OfferShowActivity show(Intent intent) {
        return Robolectric.buildActivity(OfferShowActivity.class, intent).setup().get();
    }

    /**
     * Opens the share chooser, taps item choice in its vgItems group and requires the dialog to
     * close before returning the intent the item started.
     */
    private Intent share(OfferShowActivity screen, int choice) {
        screen.findViewById(R.id.header_button_share).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ((ViewGroup) chooser.findViewById(R.id.vgItems)).getChildAt(choice).performClick();
        assertFalse(chooser.isShowing());
        return nextStarted();
    }

    private static Offer offer(Intent intent) {
        return (Offer) intent.getSerializableExtra(OfferShowActivitySuper.OFFER);
    }

    /**
     * Finds the ratings.xml body naming this offer's id; returning an empty string when none
     * matches makes the contains checks fail instead of throwing.
     */
    private String ratingOf(Intent intent) {
        for (String body : server.posted("ratings.xml")) {
            if (body.contains("<offer_id>" + offer(intent).getId() + "</offer_id>")) {
                return body;
            }
        }
        return "";
    }
}
