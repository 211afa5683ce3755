/*
 * Shows the limited-time offers held by LimitedTimeOfferListManager, loading them through
 * MilanTaskRunnerManager when none are held or a load is still running. Every load ends in
 * returnRes. returnRes binds a copy of the held list and then starts MilanOfferLocationTask over
 * all offers, so their locations fill OfferLocationCacheManager in the background. A tap reads
 * that cache. On a miss it cancels the prefetch and fetches the one location with
 * LoadLocationTask, which opens it and then starts the prefetch again. mClickedOffer carries the
 * tapped offer from the click listener to showLocation and to the fetch's result, and an empty or
 * missing list leads to the out-of-area screen.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * The time limited offers LimitedTimeOfferListManager holds, in the limited-time rows with their
 * time left; modelled on OfferListActivity. A tap opens the offer's location, from the cache or
 * fetched; no offers open the out-of-area screen.
 */
public class LimitedTimeOfferListActivity extends ListAndBannerActivity {

    /**
     * Shared task runner; isLoadingLimitedOffers and startLoadLimitedOffers drive every offer load
     * on this screen.
     */
    private MilanTaskRunnerManager milanTaskManager;
    private LimitedTimeOfferListManager limitedOffersManager;
    private OfferLocationCacheManager offerLocationCacheManager;
    /**
     * The running location prefetch, kept so that a tap on an uncached offer can cancel it; each
     * startLoadingOfferLocations call replaces it, and it stays null until the first returnRes has
     * bound offers.
     */
    private MilanOfferLocationTask loadOfferLocationsTask;
    /**
     * Rebuilt by every returnRes; the click listener takes the tapped offer from it by position.
     */
    private OfferAdapter offerAdapter;
    /**
     * Written by the click listener and read later by showLocation and by
     * LoadLocationTask.onPostExecute, so both act on the last tapped offer.
     */
    private Offer mClickedOffer;
    /**
     * Indeterminate dialog shown while LoadLocationTask runs; onPostExecute dismisses it whatever
     * the outcome.
     */
    private ProgressDialog m_ProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
        limitedOffersManager = LimitedTimeOfferListManager.getInstance();
        offerLocationCacheManager = OfferLocationCacheManager.getInstance();

        tvHeaderText.setText(R.string.title_time_limited_offers);
        setTitle(getString(R.string.title_time_limited_offers));
        // The header's refresh control is hidden; the pull on the list is the refresh on this
        // screen.
        findViewById(R.id.header_refresh_container).setVisibility(View.GONE);

        getWindow().setBackgroundDrawableResource(R.color.color_white);
        // A transparent cache colour hint stops the list from painting a solid colour behind its
        // rows while it scrolls over the white window background.
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setOnItemClickListener(OICL);
        list.setLockScrollWhileRefreshing(true);
        list.setShowLastUpdatedText(true);
        // A pull goes through refresh, which never starts a second load while one is running.
        list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager keeps no setter for its listener, so a load started elsewhere (the
        // out-of-area refresh) is started again with this screen's listener.
        if (milanTaskManager.isLoadingLimitedOffers() || !limitedOffersManager.getHasList()) {
            showLoadingCategories();
            milanTaskManager.startLoadLimitedOffers(loadOffersListener, 0);
        } else {
            // onResume already runs on the UI thread, so runOnUiThread runs returnRes at once; a
            // held list is bound again on every resume, with no new load.
            runOnUiThread(returnRes);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While isHidden is set, showOutOfArea does nothing, so a load that ends in the background
        // cannot replace this screen; the base onResume clears it.
        isHidden = true;
    }

    @Override
    public void onDestroy() {
        // The list lets go of the adapter, which holds this activity as its context, before the
        // activity is destroyed.
        list.setAdapter(null);
        super.onDestroy();
    }

    private void refresh() {
        // Only one load runs at a time. A pull during a load only shows the please-wait text; the
        // pull completes when that load reports to this screen's listener and returnRes runs.
        if (!milanTaskManager.isLoadingLimitedOffers()) {
            milanTaskManager.startLoadLimitedOffers(loadOffersListener, 0);
        } else {
            Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
        }
    }

    private void startLoadingOfferLocations() {
        // Each call builds a fresh task with no listener; it works on an array of the manager's
        // current offers, not on the adapter's copy.
        loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance(milanapp, null);
        loadOfferLocationsTask.execute(limitedOffersManager.getLimitedTimeOfferList().toArray());
    }

    private void showLocation() {
        Intent intent = new Intent(this, LocationShowActivity.class);
        // The Loc is read from the cache by the tapped offer's location id, so both callers check
        // containsKey before calling this.
        intent.putExtra(LocationShowActivity.L_LOCATION, offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));
        intent.putExtra(TRACKER_VIEW_NAME, mClickedOffer.getLocation_name());
        startActivity(intent);
    }

    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            // The status bar and any pull in progress end before the result is looked at, for an
            // empty result as well.
            hideLoadingStatusBar();
            list.onRefreshComplete();
            ArrayList<Offer> offers = limitedOffersManager.getLimitedTimeOfferList();
            // A null or empty list opens the out-of-area screen, which showOutOfArea skips while
            // this screen is hidden.
            if (offers != null && offers.size() > 0) {
                // The plain adapter shows timed offers in the limited-time rows.
                offerAdapter = new OfferAdapter(LimitedTimeOfferListActivity.this, R.layout.milan_lib_ui_list_item_limited_time_offer, new ArrayList<Offer>(offers), false, null);
                // The adapter gets a new ArrayList copied from the manager's list, so a later
                // reload in the manager does not change the rows shown until returnRes runs again.
                list.setAdapter(offerAdapter);
                // The prefetch starts only once rows are bound, and covers every offer in the
                // list.
                startLoadingOfferLocations();
            } else {
                showOutOfArea(R.string.title_time_limited_offers);
            }
        }
    };

    /**
     * The one listener for every offer load this screen starts, whether from onResume or from
     * refresh.
     */
    private MilanTaskRunnerManager.LoadingDataListener loadOffersListener = new MilanTaskRunnerManager.LoadingDataListener() {
        @Override
        public void onPreExecute() {
            showLoadingCategories();
        }

        @Override
        public void onProgressUpdate(String message) {
        }

        @Override
        public void onPostExecute() {
            // runOnUiThread puts returnRes on the UI thread, whichever thread calls onPostExecute.
            runOnUiThread(returnRes);
        }
    };

    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The pull-to-refresh header row reports id -1.
            if (id == -1) {
                return;
            }
            // The offer comes from the copy bound by the last returnRes.
            mClickedOffer = offerAdapter.getItem(position);
            if (offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id())) {
                showLocation();
            } else {
                // The prefetch is stopped before the single fetch starts.
                if (loadOfferLocationsTask != null) {
                    loadOfferLocationsTask.cancelLoading();
                }
                new LoadLocationTask().execute(mClickedOffer.getLocation_id(), mClickedOffer.getCategory_id());
            }
        }
    };

    /**
     * Fetches the tapped offer's location into the cache (location id, then category id), opens
     * it, and restarts the prefetch the tap cancelled.
     */
    private class LoadLocationTask extends AsyncTask<Integer, String, Loc> {
        /**
         * Empty means success; the catch fills it with the error text that onPostExecute shows.
         */
        private String strMsg = "";

        @Override
        protected void onPreExecute() {
            m_ProgressDialog = ProgressDialog.show(LimitedTimeOfferListActivity.this, getString(R.string.progress_text_please_wait), getString(R.string.progress_text_retrieving_data), true);
        }

        @Override
        protected Loc doInBackground(Integer... params) {
            Loc loc = null;
            try {
                // The flag is a string resource; only the exact text "true" turns it on, and the
                // same value goes into both the URL and the parser.
                boolean includeOfferCategories = getString(R.string.include_offer_categories).contentEquals("true");
                String url = UrlUtil.composeLocationUrl(milanapp, params[0], params[1], getString(R.string.configurable_locale), includeOfferCategories);
                // The parser is given the URL together with the login name and password from
                // string resources.
                loc = new LocationXmlParser(url, LimitedTimeOfferListActivity.this, getString(R.string.configurable_login_name),
                        getString(R.string.configurable_login_password), includeOfferCategories).parse(-1);
                // Caching under params[0], the location id, is what lets onPostExecute and later
                // taps find the Loc by the offer's location id.
                offerLocationCacheManager.addLocation(params[0], loc);
            } catch (Exception e) {
                // A failure before addLocation leaves loc null and nothing cached, so
                // onPostExecute shows the message and opens no screen.
                Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
                strMsg = getString(R.string.error) + ": " + e.getMessage();
            }
            return loc;
        }

        @Override
        protected void onPostExecute(Loc loc) {
            if (strMsg.length() > 0) {
                Toast.makeText(LimitedTimeOfferListActivity.this, strMsg, Toast.LENGTH_LONG).show();
            }
            // The location opens only when the fetch returned a Loc and the cache holds it under
            // the tapped offer's location id.
            if (loc != null && offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id())) {
                showLocation();
            }
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            // The prefetch restarts after every fetch, failed or not, so the rest of the list
            // keeps filling the cache.
            startLoadingOfferLocations();
        }
    }
}
