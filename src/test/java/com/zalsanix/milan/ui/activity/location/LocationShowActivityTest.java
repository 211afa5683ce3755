/*
 * Checks the location detail screen against a local API server, always reaching it as a user
 * would: home categories, then a category's location list, then a tap on a named location. One
 * test reads every field and follows each button to the intent it starts, including the posted
 * phone-call record. Others cover offer sections folding by category, buttons hidden when a
 * location lacks a website or description, and how a menu location choice finishes the screen.
 * Started intents are read through nextStarted one click at a time, so each check pairs with the
 * click just made.
 */
package com.zalsanix.milan.ui.activity.location;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.tap;
import static com.zalsanix.milan.TestApp.text;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.feedback.FeedbackActivity;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsListActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivitySuper;
import com.zalsanix.milan.ui.activity.photo.PhotoShareActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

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
public class LocationShowActivityTest {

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
    public void showsTheLocationAndEachButtonStartsItsScreen() throws Exception {
        // Each row is name, address line, city/state/zip, phone, payment types and opening hours;
        // the name is also what fromCategory searches the location list for.
        String[][] expected = {
                {"Trattoria del Duomo", "Via Torino 12", "Milano, MI 20123", "+39 02 8646 1201", "Cash, Visa, MasterCard", "Mon-Fri 12:00-15:00, 19:00-23:00\nSat-Sun 12:00-23:30"},
                {"Osteria dei Navigli", "Ripa di Porta Ticinese 33", "Milano, MI 20143", "+39 02 8940 2202", "Cash, Visa, Amex", "Tue-Sun 18:30-00:30\nMon closed"}};
        for (String[] place : expected) {
            LocationShowActivity show = Robolectric.buildActivity(LocationShowActivity.class, fromCategory(place[0])).setup().get();
            assertEquals(place[0], text(show, R.id.titleBarTitle));
            assertEquals(place[0], text(show, R.id.locshow_name));
            assertEquals(place[1], text(show, R.id.locshow_address1));
            assertEquals(place[2], text(show, R.id.locshow_citystatezip));
            assertEquals(place[3], text(show, R.id.locshow_phonenumber));
            assertEquals(place[4], text(show, R.id.locshow_paymenttypes));
            // The served photo replaces the spinner.
            waitFor(() -> show.findViewById(R.id.pbLoader).getVisibility() == View.INVISIBLE ? true : null);
            assertEquals(View.VISIBLE, show.findViewById(R.id.locshow_photo).getVisibility());

            // Tapping the number dials at once with ACTION_CALL and shows a toast; the
            // phone_calls.xml post is polled because the test does not rely on it being sent
            // before the click returns.
            Intent dial = click(show, R.id.locshow_phonenumber);
            assertEquals(Intent.ACTION_CALL, dial.getAction());
            assertEquals("tel:" + place[3], dial.getData().toString());
            assertEquals("About to dial: " + place[3], ShadowToast.getTextOfLatestToast());
            waitFor(() -> String.join("", server.posted("phone_calls.xml")).contains("<target_number>" + place[3] + "</target_number>") ? true : null);

            Intent web = click(show, R.id.locshow_button_website);
            assertEquals(WebSiteViewerActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("url").startsWith("http://www.example.com/"));

            click(show, R.id.locshow_button_about);
            String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // The dialog text must begin with the hours, then an About us heading and a blank
            // line; the rest of the text is not checked.
            assertTrue(about, about.startsWith("Hours:\n" + place[5] + "\nAbout us:\n\n"));

            Intent map = click(show, R.id.locshow_button_mapit);
            assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
            // Map it sends only this location, as a one-item m_locs list titled with its name.
            ArrayList<Loc> onMap = map.getParcelableArrayListExtra("com.zalsanix.milan.m_locs");
            assertEquals(place[0], onMap.get(0).getName());
            assertEquals(place[0], map.getStringExtra("MapTitle"));

            // Gallery, photo share and feedback each start their own screen carrying the same Loc,
            // which located checks and unwraps to a name.
            assertEquals(place[0], located(click(show, R.id.locshow_button_gallery), GalleryShowActivity.class));
            assertEquals(place[0], located(click(show, R.id.header_button_photo), PhotoShareActivity.class));
            assertEquals(place[0], located(click(show, R.id.header_button_feedback), FeedbackActivity.class));
        }
    }

    @Test
    public void offersComeInSectionsByCategoryAndATapTracksAndOpensTheOffer() throws Exception {
        // Two categories: both sections start folded, a tap on a header unfolds it.
        LocationShowActivity navigli = Robolectric.buildActivity(LocationShowActivity.class, fromCategory("Osteria dei Navigli")).setup().get();
        ListView offers = navigli.findViewById(R.id.locshow_offerlistview);
        // With two categories, only the two section headers are rows at first; tapping header 1
        // inserts its one offer at row 2, so the count becomes 3.
        assertEquals(2, offers.getAdapter().getCount());
        assertEquals("Drinks (1)", ((OfferCategory) offers.getAdapter().getItem(0)).get_category_name());
        assertEquals("Dining (1)", ((OfferCategory) offers.getAdapter().getItem(1)).get_category_name());
        shadowOf(offers).performItemClick(1);
        assertEquals(3, offers.getAdapter().getCount());
        assertEquals("10% off dinner", offer(tap(offers, 2)).getHeadline());

        // One category: its section is unfolded at once and its header stays so.
        LocationShowActivity duomo = Robolectric.buildActivity(LocationShowActivity.class, fromCategory("Trattoria del Duomo")).setup().get();
        offers = duomo.findViewById(R.id.locshow_offerlistview);
        // A single category shows its header and both offers at once, and tapping that header
        // leaves the count at 3, so a lone section does not fold.
        assertEquals(3, offers.getAdapter().getCount());
        shadowOf(offers).performItemClick(0);
        assertEquals(3, offers.getAdapter().getCount());
        assertEquals("Free tiramisu", offer(tap(offers, 1)).getHeadline());
        assertEquals("Lunch menu for 12 euros", offer(tap(offers, 2)).getHeadline());

        // Three offer taps were made in all, one at the first location and two here, and each must
        // post one offer_clicks.xml record.
        waitFor(() -> server.posted("offer_clicks.xml").size() == 3 ? true : null);
    }

    @Test
    public void aLocationWithoutWebsiteOrDescriptionHidesThoseButtons() throws Exception {
        Intent intent = fromCategory("Pizzeria Brera");
        Loc loc = intent.getParcelableExtra(LocationShowActivity.L_LOCATION);
        // An empty url and a null description both count as missing.
        loc.setUrl("");
        loc.setDescription(null);
        // The edited Loc is put back under the same key so the intent that builds the screen
        // carries the changes.
        intent.putExtra(LocationShowActivity.L_LOCATION, loc);

        LocationShowActivity show = Robolectric.buildActivity(LocationShowActivity.class, intent).setup().get();
        // Only the website and about buttons depend on those two fields; map it stays visible.
        assertEquals(View.GONE, show.findViewById(R.id.locshow_button_website).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.locshow_button_about).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.locshow_button_mapit).getVisibility());
    }

    @Test
    public void aLocationChosenThroughTheMenuClosesTheScreenAndACancelledOneDoesNot() throws Exception {
        LocationShowActivity show = Robolectric.buildActivity(LocationShowActivity.class, fromCategory("Caffe Galleria")).setup().get();
        // CANCELED runs first because an OK result finishes the screen, and this order lets one
        // screen serve both cases.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            shadowOf(show).clickMenuItem(R.id.menu_app_radius_select);
            Intent choice = nextStarted();
            assertEquals(RadiusSelectActivity.class.getName(), choice.getComponent().getClassName());
            // The same start is also recorded as a request for a result with code 1, which
            // receiveResult then answers.
            assertEquals(1, shadowOf(show).getNextStartedActivityForResult().requestCode);
            shadowOf(show).receiveResult(choice, result, null);
            // The screen is finishing only after RESULT_OK.
            assertEquals(result == Activity.RESULT_OK, show.isFinishing());
        }
    }

    /** Home, then its first server category, then a tap on the named location: the intent it sends. */
    private Intent fromCategory(String name) throws Exception {
        // Builds the real home screen and waits for more than four category rows, because the rows
        // come from the server after setup returns.
        CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        ListView categories = home.findViewById(android.R.id.list);
        waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 4 ? true : null);
        // The tapped position skips the list's header views and then three more rows; tap returns
        // the intent that the tap started, and that intent builds the location list.
        LocationsListActivity list = Robolectric.buildActivity(LocationsListActivity.class,
                tap(categories, categories.getHeaderViewsCount() + 3)).setup().get();
        ListView locations = list.findViewById(android.R.id.list);
        // The supplier returns the row index whose Loc has this name, or null to keep waiting
        // while the adapter is missing or lacks it; the loop starts after the header views so only
        // Loc rows are cast.
        int row = waitFor(() -> {
            for (int i = locations.getHeaderViewsCount(); locations.getAdapter() != null && i < locations.getAdapter().getCount(); i++) {
                if (name.equals(((Loc) locations.getItemAtPosition(i)).getName())) return i;
            }
            return null;
        });
        // Tests build the detail screen from the intent the list itself sends, so its extras match
        // what the app passes.
        return tap(locations, row);
    }

    /**
     * Each button is expected to start its screen at once, so the started intent is read straight
     * after the click with no polling.
     */
    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return nextStarted();
    }

    /**
     * Asserts that the intent targets the given screen, then returns the name of the Loc it
     * carries, so callers compare by name.
     */
    private static String located(Intent intent, Class<?> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return ((Loc) intent.getParcelableExtra(LocationShowActivity.L_LOCATION)).getName();
    }

    private static Offer offer(Intent intent) {
        assertEquals(OfferShowActivity.class.getName(), intent.getComponent().getClassName());
        // With true as the default, a missing FROM_COUPON_BOOK extra fails this check, so the
        // location screen must set it to false.
        assertFalse(intent.getBooleanExtra(OfferShowActivitySuper.FROM_COUPON_BOOK, true));
        return (Offer) intent.getSerializableExtra(OfferShowActivitySuper.OFFER);
    }
}
