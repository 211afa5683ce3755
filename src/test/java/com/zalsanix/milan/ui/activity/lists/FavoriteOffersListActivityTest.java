/*
 * Tests the coupon book screen, which reads the favorite offer ids saved in the
 * "MilanFavoriteOffers" preferences before it is opened from home's menu. The tests cover sections
 * by offer category or by store, expanding a section and opening its offers, and the store screen
 * FavoriteOffersListExActivity. They also cover deleting in edit mode after a confirmation, the
 * layout of section headers, closing through the home button, and an empty book leading to
 * OutOfAreaActivity. setUp starts the server, fixes the location in Milan and calls newFavorites
 * before any book is opened.
 */
package com.zalsanix.milan.ui.activity.lists;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitFavorites;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.homeMenu;
import static com.zalsanix.milan.TestApp.idle;
import static com.zalsanix.milan.TestApp.newFavorites;
import static com.zalsanix.milan.TestApp.nextStarted;
import static com.zalsanix.milan.TestApp.rows;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.tap;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivitySuper;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

/** The coupon book, reached from home's menu, on offers 1 and 4 (Dining, store 1 and 2) and 3 (Drinks, store 2). */
@RunWith(RobolectricTestRunner.class)
public class FavoriteOffersListActivityTest {

    private final MilanApp app = app();
    private ApiServer server;
    /**
     * Each saved id is stored as both key and value, so getAll().size() is the number of favorites
     * left.
     */
    private SharedPreferences book;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        fixAt(45.4642, 9.19);
        newFavorites();
        book = app.getSharedPreferences("MilanFavoriteOffers", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void theBookShowsSectionsByCategoryOrStoreAndATapOpensTheOffer() throws Exception {
        FavoriteOffersListActivity screen = open("1", "3", "4");
        ListView list = screen.findViewById(android.R.id.list);
        // Until a section is tapped, only the section rows show, and the first section sits at
        // position 1.
        waitFor(() -> rows(list) == 2 ? true : null);
        // A section's name ends with its offer count. Dining holds offers 1 and 4, which gives
        // "(2)", and Drinks holds offer 3, which gives "(1)".
        assertEquals("Dining (2)", section(list, 1).get_category_name());
        assertEquals("Drinks (1)", section(list, 2).get_category_name());

        tap(list, 1);
        // Tapping a section expands it: 2 section rows plus Dining's 2 offers make 4 rows.
        assertEquals(4, rows(list));
        // Rows 1 and 4 are the headers, 2 and 3 Dining's offers: a recycled row goes only to a row
        // of its own type.
        ListAdapter rowsShown = list.getAdapter();
        assertEquals(rowsShown.getItemViewType(1), rowsShown.getItemViewType(4));
        assertEquals(rowsShown.getItemViewType(2), rowsShown.getItemViewType(3));
        assertNotEquals(rowsShown.getItemViewType(1), rowsShown.getItemViewType(2));
        // A view type must be below the adapter's view type count, or ListView cannot recycle rows
        // by type.
        assertTrue(rowsShown.getItemViewType(3) < rowsShown.getViewTypeCount());
        // Each offer row opens OfferShowActivity with that row's offer, flagged as coming from the
        // coupon book.
        for (int row : new int[] {2, 3}) {
            Offer offer = (Offer) list.getItemAtPosition(row);
            Intent show = tap(list, row);
            assertEquals(OfferShowActivity.class.getName(), show.getComponent().getClassName());
            assertEquals(offer.getId(), ((Offer) show.getSerializableExtra(OfferShowActivitySuper.OFFER)).getId());
            assertTrue(show.getBooleanExtra(OfferShowActivitySuper.FROM_COUPON_BOOK, false));
        }
        // Each of the two offer taps posts one click to offer_clicks.xml in the background, hence
        // the wait for both.
        waitFor(() -> server.posted("offer_clicks.xml").size() == 2 ? true : null);

        screen.findViewById(R.id.btn_sort_store).performClick();
        assertTrue(screen.findViewById(R.id.btn_sort_store).isSelected());
        // Sorting by store regroups the book into collapsed store sections. Store 1 holds offer 1,
        // and store 2 holds offers 3 and 4, so the second section ends in " (2)".
        assertEquals(2, rows(list));
        // In store order, a section's category id carries the store id, which is 1 for the first
        // section.
        assertEquals(1, section(list, 1).get_category_id().intValue());
        assertTrue(section(list, 2).get_category_name().endsWith(" (2)"));
        screen.findViewById(R.id.btn_sort_categories).performClick();
        assertEquals("Dining (2)", section(list, 1).get_category_name());
    }

    @Test
    public void theStoreButtonOpensThatStoresOffersAndATapThereOpensTheOffer() throws Exception {
        FavoriteOffersListActivity screen = open("1", "3", "4");
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> rows(list) == 2 ? true : null);
        screen.findViewById(R.id.btn_sort_store).performClick();

        // Builds store 2's header row straight from the adapter. Clicking its button starts the
        // store screen without the row having to be on screen.
        View header = list.getAdapter().getView(2, null, list);
        header.findViewById(R.id.btn_open_store_offers).performClick();
        Intent ex = nextStarted();
        assertEquals(FavoriteOffersListExActivity.class.getName(), ex.getComponent().getClassName());
        assertEquals("type_location", ex.getStringExtra("cat_type"));
        Loc store = ex.getParcelableExtra(LocationShowActivity.L_LOCATION);
        // The store screen gets the place as a Loc extra holding that store's two offers, 3 and 4,
        // together with cat_type "type_location".
        assertEquals(2, store.getOffers().size());

        // The store's two offers, in their two offer categories, each section open.
        FavoriteOffersListExActivity storeScreen = Robolectric.buildActivity(FavoriteOffersListExActivity.class, ex).setup().get();
        ListView storeList = storeScreen.findViewById(android.R.id.list);
        // The store's two offers sit in different offer categories, so each offer follows its own
        // section row, at positions 2 and 4.
        assertEquals(4, rows(storeList));
        for (int row : new int[] {2, 4}) {
            Intent show = tap(storeList, row);
            assertEquals(((Offer) storeList.getItemAtPosition(row)).getId(), ((Offer) show.getSerializableExtra(OfferShowActivitySuper.OFFER)).getId());
            assertTrue(show.getBooleanExtra(OfferShowActivitySuper.FROM_COUPON_BOOK, false));
        }
    }

    @Test
    public void deleteAsksFirstAndRemovesOnlyTheSelectedOffers() throws Exception {
        FavoriteOffersListActivity screen = open("1", "3", "4");
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> rows(list) == 2 ? true : null);

        // Nothing selected: the confirmed delete removes nothing.
        screen.findViewById(R.id.header_button_edit_offers).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lyEditControls).getVisibility());
        // A confirmed delete with nothing selected removes nothing, but it still ends edit mode
        // and hides the edit controls.
        deleteAndConfirm(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.lyEditControls).getVisibility());
        // Editing ended: the edit button has no text, its art shows it.
        Button edit = screen.findViewById(R.id.header_button_edit_offers);
        assertEquals("", edit.getText().toString());
        assertEquals(R.drawable.milan_lib_ui_edit_coupons, shadowOf(edit.getBackground()).getCreatedFromResId());
        // The book reloads after the delete, and all 3 saved ids remain.
        waitFor(() -> rows(list) == 2 ? true : null);
        assertEquals(3, book.getAll().size());

        screen.findViewById(R.id.header_button_edit_offers).performClick();
        // Select all, then a confirmed delete, removes every saved id. The wait allows for the
        // removal happening after the click returns.
        screen.findViewById(R.id.ckb_select_all).performClick();
        deleteAndConfirm(screen);
        waitFor(() -> book.getAll().isEmpty() ? true : null);
    }

    @Test
    public void eachSectionHeaderShowsItsNameBesideTheViewButtonOrTheEditCheckBox() throws Exception {
        FavoriteOffersListActivity screen = open("1", "3", "4");
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> rows(list) == 2 ? true : null);
        screen.findViewById(R.id.btn_sort_store).performClick();
        // The first pass checks the header in view mode, with the store button beside the name.
        // The edit click at the end of that pass switches to edit mode, so the second pass checks
        // the selection checkbox.
        for (int beside : new int[] {R.id.btn_open_store_offers, R.id.cbx_selection}) {
            // Lets layout finish after the mode switch, so the widths and positions read below are
            // current.
            idle();
            View row = list.getChildAt(1);
            TextView name = row.findViewById(R.id.txt_header);
            View control = row.findViewById(beside);
            assertEquals(View.VISIBLE, control.getVisibility());
            assertTrue(name.getWidth() > row.getWidth() / 2);
            // The name takes more than half the row and ends before the control begins, so the two
            // never overlap.
            assertTrue(name.getRight() <= control.getLeft());
            screen.findViewById(R.id.header_button_edit_offers).performClick();
        }
    }

    @Test
    public void aBookClosedByItsHomeButtonOpensNothingWhenALaterLoadEnds() throws Exception {
        FavoriteOffersListActivity screen = open("1");
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> rows(list) == 2 ? true : null);
        screen.findViewById(R.id.header_button_home).performClick();
        assertTrue(screen.isFinishing());

        // The book reloaded elsewhere, and found empty.
        FavoriteOffersListManager.getInstance(app, null).startLoadingFavoriteOffers(new Object[] {"999"}, 1, 1);
        awaitFavorites();
        assertNull(nextStarted());
    }

    @Test
    public void anEmptyBookOpensTheOutOfAreaScreen() throws Exception {
        // With no ids, an empty book is committed before the screen opens.
        FavoriteOffersListActivity screen = open();

        Intent next = waitFor(() -> nextStarted());
        assertEquals(OutOfAreaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.string.title_favorite_offers, next.getIntExtra(OutOfAreaActivity.TITLE_ID, 0));
        assertTrue(screen.isFinishing());
    }

    /** Saves the offer ids in the book, then opens it from home's menu. */
    private FavoriteOffersListActivity open(String... ids) {
        SharedPreferences.Editor editor = book.edit();
        for (String id : ids) {
            editor.putString(id, id);
        }
        // commit writes synchronously, so the ids are stored before the screen reads the book.
        editor.commit();
        return Robolectric.buildActivity(FavoriteOffersListActivity.class, homeMenu(R.id.menu_app_coupon_book)).setup().get();
    }

    /**
     * Clicks delete, confirms with the positive button of the latest dialog, then idles so that
     * the confirmation's work runs before the test checks anything.
     */
    private static void deleteAndConfirm(FavoriteOffersListActivity screen) {
        screen.findViewById(R.id.btn_delete_selected).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Section rows hold OfferCategory items in both sort orders; in store order they carry the
     * store's id and name.
     */
    private static OfferCategory section(ListView list, int position) {
        return (OfferCategory) list.getItemAtPosition(position);
    }
}
