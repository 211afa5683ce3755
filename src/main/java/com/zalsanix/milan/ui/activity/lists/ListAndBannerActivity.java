/*
 * Base for the list screens. onCreate inflates the shared dynamic layout, binds its views into
 * protected fields, hides the search bar and starts the banner. Subclasses call super.onCreate
 * first and then work through list and tvHeaderText. They show and hide the footer status bar
 * around their loads and call showOutOfArea when a load yields nothing. isHidden ties that call to
 * the lifecycle: the base onResume clears it, subclasses set it in onPause, and showOutOfArea does
 * nothing while it is set. Banners come from the OfferBannersManager singleton, loaded once
 * through loadBannersListener and shown in turn by showNextBanner.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Base of the list screens: the shared header and footer around a pull-to-refresh list (or a
 * scrolled layout), a banner, an optional search bar and a loading status bar.
 */
public class ListAndBannerActivity extends MainMenuActivity {

    /**
     * The pull-to-refresh list, found under the platform id android.R.id.list in the shared
     * layout.
     */
    protected PullToRefreshListView list;
    protected HeaderTextView tvHeaderText;
    protected ScrollView svList;
    protected LinearLayout lyList;
    protected ScrollView svBuzzInfo;
    protected ImageView bannerView;

    protected boolean isBuzz = false;
    // Set by subclasses in onPause, so loads ending in the background do not navigate away.
    protected boolean isHidden = false;

    protected RelativeLayout lySearchBar;
    protected EditText txtSearch;
    protected ImageButton btnSearch;
    /**
     * Private preferences under MilanApp.MILAN_SEARCH_PREFRENCES, opened for every screen whether
     * or not its search bar is shown.
     */
    protected SharedPreferences searchPref;

    /**
     * Counts the banners this screen has shown; it starts at 0 for each new screen, so each screen
     * begins with the first banner.
     */
    private int bannerIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // nothing.
        setContentView(R.layout.milan_lib_ui_dynamic_layout);

        list = (PullToRefreshListView) findViewById(android.R.id.list);
        tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
        svList = (ScrollView) findViewById(R.id.svList);
        lyList = (LinearLayout) findViewById(R.id.lyList);
        svBuzzInfo = (ScrollView) findViewById(R.id.svBuzzInfo);
        bannerView = (ImageView) findViewById(R.id.bannerAds);

        // The search bar stays hidden unless a screen turns it on; a visible bar sends its keyword.
        lySearchBar = (RelativeLayout) findViewById(R.id.lySearchBar);
        lySearchBar.setVisibility(View.GONE);
        txtSearch = (EditText) findViewById(R.id.txt_search);
        btnSearch = (ImageButton) findViewById(R.id.btn_search);
        searchPref = getSharedPreferences(MilanApp.MILAN_SEARCH_PREFRENCES, MODE_PRIVATE);

        // The debug marker is shown only in debug mode; otherwise it keeps the layout's own
        // visibility.
        if (milanapp.isDebugMode()) {
            findViewById(R.id.imgDebug).setVisibility(View.VISIBLE);
        }

        // Called after bannerView is bound, since refreshBanner uses it.
        refreshBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses call super.onResume first, so isHidden is false again before their own
        // onResume code starts a load.
        isHidden = false;
    }

    /**
     * Shows the status bar with the retrieving-data text.
     */
    protected void showLoadingCategories() {
        showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
    }

    /**
     * Shows the header progress bar and the footer status bar with the given text.
     */
    protected void showLoadingStatusBar(String message) {
        // The header spinner and the footer row with its spinner are shown together, and the
        // footer button's text carries the status message.
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.lyNextPage).setVisibility(View.VISIBLE);
        findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.btnNextPage)).setText(message);
    }

    protected void hideLoadingStatusBar() {
        // Only the header spinner and the footer row are hidden; pbLoading is left as it is.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.lyNextPage).setVisibility(View.GONE);
    }

    /**
     * Opens the out-of-area screen under the given title in place of this one, unless this screen
     * is in the background.
     */
    protected void showOutOfArea(int titleId) {
        // While hidden, nothing happens: this screen stays, and its next onResume decides again.
        if (isHidden) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), OutOfAreaActivity.class);
        intent.putExtra(OutOfAreaActivity.TITLE_ID, titleId);
        startActivity(intent);
        // finish takes this screen off the back stack, so Back from the out-of-area screen does
        // not return to the empty list.
        finish();
    }

    protected void showAlert(String message) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(message);
        // A neutral OK button with a null listener only dismisses the dialog.
        alertbox.setNeutralButton("OK", null);
        alertbox.show();
    }

    /**
     * Shows the banner again (e.g. after the edit mode that hid it) with the next of the offer
     * banners around the user, loading them first when OfferBannersManager holds none.
     */
    protected void refreshBanner() {
        bannerView.setVisibility(View.VISIBLE);
        OfferBannersManager offerBannersManager = OfferBannersManager.getInstance(milanapp, null);
        // A null list means the banners have not been loaded yet. An empty list counts as loaded
        // and shows nothing.
        if (offerBannersManager.getBannerList() != null) {
            showNextBanner();
        } else {
            // The listener is set before the load starts, so the end of the load is reported here.
            offerBannersManager.setListener(loadBannersListener);
            offerBannersManager.startLoadingBanners();
        }
    }

    /**
     * Binds the next banner's image into the banner view; the view names the banner's offer.
     */
    private void showNextBanner() {
        ArrayList<Offer> banners = OfferBannersManager.getInstance(milanapp, null).getBannerList();
        // With nothing to show, the current image and description stay.
        if (banners == null || banners.isEmpty()) {
            return;
        }
        // Example: with 3 banners, bannerIndex 0, 1, 2, 3 picks banners 0, 1, 2 and then 0 again.
        Offer banner = banners.get(bannerIndex++ % banners.size());
        bannerView.setContentDescription(banner.getHeadline());
        String url = banner.getImageurl();
        // A banner without an image URL changes only the description; the previous image stays.
        if (url != null && url.length() > 0) {
            // A relative image path is joined to the API base URL from UrlUtil.
            if (!UrlUtil.isAbsoluteUrl(url)) {
                url = UrlUtil.getApiUrl(this) + url;
            }
            new ImageLoader().bind(bannerView, url, null);
        }
    }

    private MilanTaskRunnerManager.LoadingDataListener loadBannersListener = new MilanTaskRunnerManager.LoadingDataListener() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(String message) {
        }

        @Override
        public void onPostExecute() {
            // The manager outlives this screen, so it lets go of it.
            OfferBannersManager.getInstance(milanapp, null).setListener(null);
            // Also runs when the load gave no banners; showNextBanner then returns with no change.
            showNextBanner();
        }
    };

    /**
     * Header map button (android:onClick). Screens with a map override this or set their own
     * listener on the button.
     */
    public void onClickMap(View v) {
    }
}
