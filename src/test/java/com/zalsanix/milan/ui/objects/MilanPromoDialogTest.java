/*
 * Drives the promo code dialog that CategoryListActivity opens from its options menu, with an
 * ApiServer started for each test and a fixed position. A submitted code must close the dialog,
 * switch the campaign id and API URL and make the category list reload. An empty code must show an
 * error and change nothing, and skip must close the dialog.
 */
package com.zalsanix.milan.ui.objects;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.awaitLoads;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.idle;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.PromoProvider;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/**
 * The promo code dialog, opened from the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MilanPromoDialogTest {

    private final MilanApp app = app();
    private ApiServer server;
    private Dialog promo;
    private CategoryListActivity home;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // A promo left in the provider singleton would shape the activity's first load, so it is
        // cleared before the activity starts.
        PromoProvider.getInstance().set_promo(null, null);
        fixAt(45.4642, 9.19);
        home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        // The dialog is reached through the real menu item, not built directly; the latest dialog
        // shown is the one that click opened.
        shadowOf(home).clickMenuItem(R.id.menu_app_edit_promo_code);
        promo = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void aSubmittedCodeSwitchesToItsPromoAndReloadsHome() throws Exception {
        assertTrue(promo instanceof MilanPromoDialog);
        assertTrue(promo.isShowing());
        ListView categories = home.findViewById(android.R.id.list);
        // After the first adapter appears, awaitLoads and idle run before it is kept, so the
        // adapter saved here is the one shown before the submit. The last wait then detects the
        // reload as a different adapter object.
        waitFor(() -> categories.getAdapter());
        awaitLoads();
        idle();
        ListAdapter shown = categories.getAdapter();

        ((EditText) promo.findViewById(R.id.txt_promo_code)).setText("SPRING");
        promo.findViewById(R.id.btn_promo_submit).performClick();
        waitFor(() -> !promo.isShowing());

        assertFalse(promo.isShowing());
        assertEquals("12", UrlUtil.getCampaignId(app));
        assertEquals("http://localhost:18089/promo", UrlUtil.getApiUrl(app));
        waitFor(() -> categories.getAdapter() != shown);
    }

    @Test
    public void anEmptyCodeIsRefusedAndSkipCloses() throws Exception {
        // The campaign is set after the dialog opened, so the id has a value that an empty submit
        // could change.
        PromoProvider.getInstance().set_promo("12", "");
        EditText code = promo.findViewById(R.id.txt_promo_code);
        promo.findViewById(R.id.btn_promo_submit).performClick();
        awaitLoads();
        idle();

        assertTrue(promo.isShowing());
        assertNotNull(code.getError());
        // Sent, the empty code would have ended the promo in use.
        assertEquals("12", UrlUtil.getCampaignId(app));

        promo.findViewById(R.id.btn_promo_skip).performClick();
        assertFalse(promo.isShowing());
    }
}
