package com.zalsanix.milan.ui.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.zalsanix.milan.BackgroundLoads;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.pojo.PromoProvider;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/**
 * The promo code dialog, opened from the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MilanPromoDialogTest {

    private MilanApp app;
    private ApiServer server;
    private Dialog promo;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(18089);
        app = (MilanApp) RuntimeEnvironment.getApplication();
        PromoProvider.getInstance().set_promo(null, null);
        LocationLoader loader = LocationLoader.getInstance(app);
        loader.setFixedLocation("fix");
        loader.setFixedLat(45.4642);
        loader.setFixedLng(9.19);
        OutOfAreaActivity screen = Robolectric.buildActivity(OutOfAreaActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_app_edit_promo_code);
        promo = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() throws Exception {
        BackgroundLoads.await();
        server.stop();
        PromoProvider.getInstance().set_promo(null, null);
        app.deconstructInstances();
    }

    @Test
    public void aSubmittedCodeSwitchesToItsPromo() throws Exception {
        assertTrue(promo instanceof MilanPromoDialog);
        assertTrue(promo.isShowing());

        ((EditText) promo.findViewById(R.id.txt_promo_code)).setText("SPRING");
        promo.findViewById(R.id.btn_promo_submit).performClick();
        for (int i = 0; i < 500 && promo.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertFalse(promo.isShowing());
        assertEquals("12", UrlUtil.getCampaignId(app));
        assertEquals("http://localhost:18089/promo", UrlUtil.getApiUrl(app));
    }

    @Test
    public void anEmptyCodeIsRefusedAndSkipCloses() throws Exception {
        PromoProvider.getInstance().set_promo("12", "");
        EditText code = promo.findViewById(R.id.txt_promo_code);
        promo.findViewById(R.id.btn_promo_submit).performClick();
        BackgroundLoads.await();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(promo.isShowing());
        assertNotNull(code.getError());
        // Sent, the empty code would have ended the promo in use.
        assertEquals("12", UrlUtil.getCampaignId(app));

        promo.findViewById(R.id.btn_promo_skip).performClick();
        assertFalse(promo.isShowing());
    }
}
