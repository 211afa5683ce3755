/*
 * Shows the locations of one category in a pull-to-refresh list, from which a row opens the
 * location's detail screen and a header button opens a map. Rows come from a list handed in with
 * the intent, from the locations-list cache under cacheKey, from paged loads run by
 * MilanTaskRunnerManager, or, for the local buzz category, from BuzzListLoaderTask running
 * LocationsXmlParser on a composed buzz URL. Load callbacks store each page in the cache and post
 * returnRes, which builds the adapter on first display, rebuilds it after a refresh and otherwise
 * appends the latest page. The scroll listener asks for the next page once the last row shows, and
 * isLoading and hasMore limit it to one scroll request at a time and stop it after a short page.
 * onCreate must run first, because it sets currentCategory and isBuzz, which every later step
 * reads.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;

public class LocationsListActivity extends ListAndBannerActivity {

    /**
     * Intent extra keys: onPostCreate reads the handed-in location list under LOCATION_LIST, and
     * onCreate reads the Category under CATEGORY, so callers must use these exact strings.
     */
    public static final String LOCATION_LIST = "com.talisman.milan.api.pojo.m_locs";
    public static final String CATEGORY = "com.zalsanix.milan.api.pojo.Category";

    /**
     * A category's key in the locations-list cache: the parent id and the category id joined by
     * "~", e.g. parent 3 and id 12 give "3~12".
     */
    static String cacheKey(Category category) {
        return category.getParent_id() + "~" + category.getId();
    }
    /**
     * Plain holder for the views of one location row, with no behaviour of its own.
     */
    public static class ViewHolder {
        public TextView toptext;
        public TextView bottomtext;
        public ImageView image;
        public ProgressBar pbLoader;
        public ImageView imgDivider;
        public ImageView ivDeal;
        public TextView distance;
    }
    /**
     * Log tag used when list setup in onCreate fails.
     */
    private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";

    /**
     * Rows whose id is -1 are ignored. Any other row looks up the Loc at the clicked position in
     * locationAdapter and, if it is not null, tracks the click and opens it through loadLocation.
     */
    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (id != -1) {
                Loc clickedLocation = locationAdapter.getItem(position);
                if (clickedLocation != null) {
                    loadLocation(clickedLocation);
                }
            }
        }
    };
    /**
     * The full list shown so far. It starts as the intent's list, is replaced by the cached list
     * after each paged load or by the buzz list, and is what the map button passes on.
     */
    private ArrayList<Loc> locationsList;
    /**
     * The most recent page delivered by loadingLocationsListerner; returnRes appends it when
     * mPageNum is not 1.
     */
    private ArrayList<Loc> lastPageLoaded;
    /**
     * The number of the last page loaded, taken from the cache after each load. It is reset to 0
     * by refresh and set to 1 after a buzz load, and it is sent to startLoadLocationsList as the
     * paging position.
     */
    private int mPageNum = 0;
    /**
     * Whether reaching the bottom of the list should request another page. It is false for buzz
     * lists and after any page with fewer than 10 entries.
     */
    private boolean hasMore = false;
    /**
     * Set while a scroll-triggered page or a categories load is in flight, so that repeated
     * onScroll calls at the bottom do not start duplicate requests.
     */
    private boolean isLoading = false;
    private Category currentCategory;
    private ProgressDialog progressDialog;
    LocationsListManager localBuzzListManager;
    LocationsListsCacheManager locationsListsCacheManager;
    LocationLoader locationLoader;
    OfferBannersManager offerBannersManager;
    MilanTaskRunnerManager milanTaskManager;
    private AsyncTask<Void, Void, Void> buzzListTask;
    private String loginName = "";
    private String loginPassword = "";
    /**
     * Stays null until returnRes first runs; returnRes uses that null to tell first display apart
     * from later updates.
     */
    private LocationsListAdapter locationAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The credentials are read before any tracking, parsing or loading call that passes them
        // on.
        loginName = getString(R.string.configurable_login_name);
        loginPassword = getString(R.string.configurable_login_password);

        //region Manager Initiation

        locationsListsCacheManager = LocationsListsCacheManager.getInstance();
        localBuzzListManager = LocationsListManager.getInstance();
        locationLoader = LocationLoader.getInstance(milanapp);
        milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);

        //endregion

        getWindow().setBackgroundDrawableResource(R.color.color_white);

        // The intent must carry extras with a Category under CATEGORY. Without them, this line or
        // the header text below throws.
        currentCategory = (Category) getIntent().getExtras().getParcelable(CATEGORY);

        // Only the pull-to-refresh list is shown in this screen; the other two list containers are
        // hidden.
        list.setVisibility(View.VISIBLE);
        svList.setVisibility(View.GONE);
        lyList.setVisibility(View.GONE);


        //region Header

        tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
        tvHeaderText.setText(currentCategory.getName());

        Button btnMap = (Button) findViewById(R.id.mapBttn);
        findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
        btnMap.setOnClickListener(OnButtonClickListener);

        // No header refresh button is shown, because reloading is done by pulling the list down.
        findViewById(R.id.header_refresh_container).setVisibility(View.GONE);

        //endregion

        try {
            getWindow().setBackgroundDrawableResource(R.color.color_white);


            list.setCacheColorHint(Color.TRANSPARENT);
            list.setOnItemClickListener(OICL);
            // Locks scrolling while a pull-to-refresh is running and shows the last-updated text
            // in the pull header.
            list.setLockScrollWhileRefreshing(true);
            list.setShowLastUpdatedText(true);


            // A pull gesture calls refresh, which drops this category's cache entry and reloads
            // from page 0. returnRes later ends the pull state with onRefreshComplete.
            list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    refresh();
                }
            });

            // If a categories load is already under way when the activity is created, the loading
            // indicator is shown at once.
            if (milanTaskManager.isLoadCategoriesRunning()) {
                showLoadingCategories();
            }
        } catch (Exception ex) {
            // Any failure in the list setup is logged with its stack trace, and onCreate then
            // carries on to set isBuzz.
            TextView tv = new TextView(this);
            tv.setText(getString(R.string.error) + ": " + ex.getMessage());
            Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", ex);
            ex.printStackTrace();
        }

        // isBuzz is true only when the category name exactly matches the local buzz title string.
        // It chooses between BuzzListLoaderTask and paged loading in every later step.
        isBuzz = currentCategory.getName().contentEquals(getString(R.string.title_local_buzz));
        if (milanTaskManager.isLoadCategoriesRunning()) {
            showLoadingCategories();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A buzz list hides the banner and shows the buzz panel, with its info button wired to
        // OnButtonClickListener.
        if (isBuzz) {
            bannerView.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.rlBuzz)).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.btnBuzzInfo))
                    .setOnClickListener(OnButtonClickListener);
        }

        locationsList = getIntent().getExtras().getParcelableArrayList(LOCATION_LIST);
        // A handed-in list is displayed without loading. If the cache also holds this category,
        // the view is tracked with the cached list, the page number is restored, and hasMore is
        // set so that scrolling can fetch the next page. Without a cache entry, mPageNum stays 0
        // and hasMore stays false, so returnRes shows the intent's list without paging.
        if (locationsList != null) {
            String key = cacheKey(currentCategory);
            if (locationsListsCacheManager.containsKey(key)) {
                new TrackUtil().recordLocationsViewed(UrlUtil.getApiUrl(milanapp), loginName, loginPassword, locationsListsCacheManager.getLocationsList(key), String.valueOf(currentCategory.getId()), getString(R.string.configurable_campaign_id), (MilanApp) getApplication());
                mPageNum = locationsListsCacheManager.getLocationListPageNumber(key);
                hasMore = true;
            }

            runOnUiThread(returnRes);
        } else {
            // No list was handed in, so it starts empty and the first data comes from a load.
            locationsList = new ArrayList<Loc>();
            if (isBuzz) {
                buzzListTask = new BuzzListLoaderTask().execute();
            } else {
                // If a locations load is already running, only its listener is replaced, so this
                // activity receives that result instead of starting a second load.
                if (!milanTaskManager.isLoadingLocationsList()) {
                    milanTaskManager.startLoadLocationsList(loadingLocationsListerner, currentCategory, mPageNum);
                } else {
                    milanTaskManager.setLocationListListener(loadingLocationsListerner);
                }
            }
        }

    }
    @Override
    public void onBackPressed() {
        // With the buzz info panel open, back closes only the panel, as its button does.
        if (svBuzzInfo.getVisibility() == View.VISIBLE) {
            findViewById(R.id.btnBuzzInfo).performClick();
        } else {
            // Leaving the screen detaches both task listeners, so later load callbacks are no
            // longer delivered here.
            super.onBackPressed();
            milanTaskManager.removeLocationsListListener();
            milanTaskManager.removeCategoryListener();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Location updates are switched off while the activity is not in the foreground.
        locationLoader.enableLocationManager(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both listeners are attached again on every resume, and a locations load still in flight
        // shows the loading indicator.
        milanTaskManager.setLocationListListener(loadingLocationsListerner);
        milanTaskManager.setCategoryListener(loadingCategoriesListener);
        if (milanTaskManager.isLoadingLocationsList()) {
            showLoadingCategories();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RADIUS_SELECT matches the location picker started from onClickHome. A confirmed pick
        // reloads the list and passes RESULT_OK on to this activity's caller.
        switch (requestCode) {
            case RADIUS_SELECT:

                if (resultCode == Activity.RESULT_OK) {
                    refresh();

                    setResult(Activity.RESULT_OK);
                }

                break;

            default:
                break;

        }

    }

    @Override
    public void onClickHome(View v) {
        // Opens the application's location-select screen; onActivityResult handles its result
        // under RADIUS_SELECT.
        Intent intent = new Intent(getApplicationContext(), milanapp.getLocationSelectClass());
        startActivityForResult(intent, RADIUS_SELECT);

    }
    @Override
    public void onClickMenu(View v) {
        openOptionsMenu();
    }

    @Override
    protected void showAlert(String message) {

        AlertDialog.Builder alertbox = new AlertDialog.Builder(LocationsListActivity.this);
        alertbox.setMessage(message);
        // Both the literal "Error:" and the localized error prefix count as errors. An error alert
        // gets Retry, which calls refresh, and Cancel, which finishes the activity.
        if (message.contains("Error:") || message.contains(getString(R.string.error) + ": ")) {
            alertbox.setTitle(R.string.error);

            alertbox.setPositiveButton(R.string.menu_retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refresh();
                }
            });
            alertbox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

        } else {
            // A non-error message gets a single OK button, which finishes the activity only when
            // the text contains "Offline".
            alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                // when the OK button is pressed on an offline message, close the activity
                public void onClick(DialogInterface dialog, int which) {
                    if (message.contains("Offline")) finish();
                }
            });
        }
        alertbox.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    //region Utilities

    private void refresh() {
        // Clears this category's cache entry and resets paging to page 0. It also detaches the
        // scroll listener so that no page request runs during the reload, and it scrolls to the
        // top. The first page that comes back creates a fresh cache set, and returnRes then
        // rebuilds the adapter.
        String key = cacheKey(currentCategory);

        locationsListsCacheManager.removeLocationList(key);
        mPageNum = 0;
        list.setOnScrollListener(null);
        list.scrollTo(0, 0);

        if (isBuzz) {
            // For a buzz list, this waits on the categories load rather than on
            // BuzzListLoaderTask; while that load runs, only a please-wait toast is shown.
            if (!milanTaskManager.isLoadCategoriesRunning()) {
                buzzListTask = new BuzzListLoaderTask().execute();
            } else {
                Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // If a locations load is already running, refresh shows a toast and starts nothing. By
            // this point the cache entry has already been dropped.
            if (!milanTaskManager.isLoadingLocationsList()) {
                milanTaskManager.startLoadLocationsList(loadingLocationsListerner, currentCategory, mPageNum);
            } else {
                Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Records the click with the category and campaign, then opens LocationShowActivity with the
     * Loc and its name as the tracker view name.
     */
    private void loadLocation(Loc clickedLoc) {

        new TrackUtil().trackLocationClick(UrlUtil.getApiUrl(LocationsListActivity.this), loginName, loginPassword, clickedLoc, currentCategory, getString(R.string.configurable_campaign_id), (MilanApp) getApplication());
        Intent intent = new Intent(this, LocationShowActivity.class);
        intent.putExtra("com.zalsanix.milan.api.pojos.Loc", clickedLoc);
        intent.putExtra("trackerViewName", clickedLoc.getName());
        startActivity(intent);
    }

    //endregion
    //region Runnables, Listeners, Handlers
    private class BuzzListLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading indicator on the UI thread before the background parse starts.
            showLoadingCategories();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Boolean includeOfferCategories = false;
            try {
                // Offer categories are included only when this resource string is exactly "true".
                // The flag goes to both the URL and the parser.
                if (getString(R.string.include_offer_categories).contentEquals("true")) {
                    includeOfferCategories = true;
                }
                String url = UrlUtil.composeLocalBuzzUrl((MilanApp) getApplication(), "", 0, getResources().getString(
                        R.string.configurable_locale), includeOfferCategories);
                LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, LocationsListActivity.this, loginName,
                        loginPassword,
                        includeOfferCategories);

                // The parsed list is stored both in locationsList and in LocationsListManager, and
                // returnRes reads the buzz rows from the manager.
                locationsList = locationsXmlParser.parse(0);
                localBuzzListManager.setLocationList(locationsList);
                // A buzz list is a single page, so paging stays off; onScroll also skips buzz
                // lists.
                hasMore = false;

            } catch (Exception e) {
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LocationsListActivity.this, R.string.warning_list_display_error_message, Toast.LENGTH_LONG)
                                .show();
                    }
                });
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideLoadingStatusBar();
            // This runs on the UI thread after the parse, even if it failed. mPageNum is set to 1
            // before returnRes displays the manager's list.
            mPageNum = 1;
            runOnUiThread(returnRes);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private Runnable returnRes = new Runnable() {

        public void run() {
            // Hides the loading indicators and ends any pull-to-refresh in progress before the
            // adapter is updated.
            hideLoadingStatusBar();
            findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
            String key = cacheKey(currentCategory);
            list.onRefreshComplete();

            // With an adapter already in place, a buzz list is always rebuilt. A paged list is
            // rebuilt when mPageNum is 1, the first page after a refresh, and for any other page
            // number only lastPageLoaded is appended.
            if (locationAdapter != null) {

                if (isBuzz) {
                    // The old rows are cleared before a new adapter is built over a cloned list.
                    // Because the adapter owns its own copy, later cache additions change it only
                    // through addAllLocations.
                    locationAdapter.clear();
                    locationAdapter.notifyDataSetChanged();
                    locationAdapter = new LocationsListAdapter(LocationsListActivity.this, R.layout.milan_lib_ui_list_item_location,
                            (ArrayList<Loc>) localBuzzListManager.getLocationList().clone());
                    list.setAdapter(locationAdapter);
                } else {

                    // Example: after refresh, a first page that the cache numbers 1 rebuilds the
                    // list from the cache and attaches the scroll listener again, since refresh
                    // removed it. If the cache reports 2 or more, the new page is appended
                    // instead.
                    if (mPageNum == 1) {
                        locationAdapter.clear();
                        locationAdapter.notifyDataSetChanged();

                        if (locationsListsCacheManager.containsKey(key)) {
                            locationAdapter = new LocationsListAdapter(LocationsListActivity.this,
                                    R.layout.milan_lib_ui_list_item_location, (ArrayList<Loc>) locationsListsCacheManager
                                    .getLocationsList(key).clone());
                            list.setAdapter(locationAdapter);
                            findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                            list.setOnScrollListener(onscroll);
                        } else {
                            // The cache has no set for this category, so the screen closes with a
                            // no-items message.
                            Toast.makeText(getApplicationContext(), R.string.warning_location_list_no_items, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {

                        locationAdapter.addAllLocations(lastPageLoaded);
                    }
                }
                findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
            } else {
                // On the first display the cache takes priority over buzz data and the list handed
                // in. Only then is the scroll listener attached for paging.
                if (locationsListsCacheManager.containsKey(key)) {
                    locationAdapter = new LocationsListAdapter(LocationsListActivity.this, R.layout.milan_lib_ui_list_item_location,
                            (ArrayList<Loc>) locationsListsCacheManager.getLocationsList(key).clone());
                    list.setAdapter(locationAdapter);
                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                    list.setOnScrollListener(onscroll);
                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);

                } else if (isBuzz || !locationsList.isEmpty()) {
                    // Buzz data, else a list handed in by the intent whose category has left the
                    // cache since.
                    locationAdapter = new LocationsListAdapter(LocationsListActivity.this, R.layout.milan_lib_ui_list_item_location,
                            (ArrayList<Loc>) (isBuzz ? localBuzzListManager.getLocationList() : locationsList).clone());
                    list.setAdapter(locationAdapter);
                    findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.warning_location_list_no_items, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    };
    /**
     * Handles the map button and the buzz info button, the only two ids it checks.
     */
    View.OnClickListener OnButtonClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.mapBttn) {

                Intent intent = new Intent(LocationsListActivity.this, LocationsMapActivity.class);
                // The map receives every location loaded so far, since locationsList holds the
                // cached full list after each paged load.
                intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locationsList);
                intent.putExtra("trackerViewName", currentCategory.getName() + " Map");
                startActivity(intent);
            } else if (id == R.id.btnBuzzInfo) {
                // The info button toggles the buzz info panel, and its icon shows the pressed
                // image while the panel is open.
                if (svBuzzInfo.getVisibility() == View.GONE) {
                    svBuzzInfo.setVisibility(View.VISIBLE);
                    ((ImageButton) view).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
                } else {
                    svBuzzInfo.setVisibility(View.GONE);
                    ((ImageButton) view).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
                }
            }
        }

    };
    View.OnTouchListener OnButtonTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View view, MotionEvent event) {

            // A touch down shows the pressed image, and any other action restores the normal one.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((ImageButton) view).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
                    break;
                default:
                    ((ImageButton) view).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);

                    break;
            }
            // Returning false leaves the touch unconsumed, so normal click handling still runs.
            return false;
        }
    };
    MilanTaskRunnerManager.LoadingLocationsListener loadingLocationsListerner = new MilanTaskRunnerManager.LoadingLocationsListener() {
        @Override
        public void onPreExecute() {

            // The loading indicator is shown the same way whether or not a scroll-triggered page
            // is in flight.
            if (!isLoading) {
                showLoadingCategories();
            } else {
                showLoadingCategories();
            }
        }

        @Override
        public void onPostExecute(ArrayList<Loc> locs) {
            try {
                String key = cacheKey(currentCategory);
                // Kept so that returnRes can append exactly this page when it is not the first.
                lastPageLoaded = locs;
                if (lastPageLoaded != null) {
                    if (lastPageLoaded.size() > 0) {
                        // The first non-empty page creates the cache set with the current time,
                        // and later pages are added to it.
                        if (!LocationsListsCacheManager.getInstance().containsKey(key)) {
                            locationsListsCacheManager.addLocationDataSet(key, lastPageLoaded, new Date());
                        } else {
                            locationsListsCacheManager.addMoreToSet(key, lastPageLoaded);
                        }
                        // A page shorter than 10 ends paging. For example, 7 entries set hasMore
                        // to false, while exactly 10 set it to true, so one more request follows;
                        // if that one comes back empty, hasMore becomes false.
                        if (lastPageLoaded.size() < 10) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                    } else {
                        hasMore = false;
                    }
                } else {
                    hasMore = false;
                }
                // The cache, not the page, now decides what is shown: locationsList becomes the
                // full cached list and mPageNum the cache's page count.
                if (LocationsListsCacheManager.getInstance().containsKey(key)) {

                    locationsList = locationsListsCacheManager.getLocationsList(key);
                    mPageNum = locationsListsCacheManager.getLocationListPageNumber(key);
                } else {

                    // No entry exists because nothing was ever loaded for this category, so the
                    // listeners are detached and the activity closes with a no-merchants message.
                    milanTaskManager.removeCategoryListener();
                    milanTaskManager.removeLocationsListListener();
                    Toast.makeText(milanapp, R.string.warning_no_merchants_found, Toast.LENGTH_LONG).show();
                    finish();
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                hideLoadingStatusBar();
                // returnRes runs only when the page has entries. An empty or failed later page
                // leaves the list as it is.
                if (lastPageLoaded != null && !lastPageLoaded.isEmpty()) runOnUiThread(returnRes);
                // Clearing isLoading lets the next scroll to the bottom request another page.
                isLoading = false;
            } catch (Exception e) {
                // Any exception here shows an alert whose text has the error prefix, so showAlert
                // offers Retry and Cancel.
                showAlert(getString(R.string.error) + ": " + getString(R.string.warning_try_again_or_cancel_message));
            }
        }
    };

    MilanTaskRunnerManager.LoadingDataListener loadingCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {
        @Override
        public void onProgressUpdate(String msg) {
            // Error messages are shown as a toast and cancel the categories load. Any other
            // message is shown in the status bar.
            if (msg.contains(getString(R.string.error) + ":") || msg.contains("Error:")) {
                Toast.makeText(LocationsListActivity.this, msg, Toast.LENGTH_LONG).show();
                milanTaskManager.cancelLoadCategories();

            } else {
                showLoadingStatusBar(msg);
            }
        }

        @Override
        public void onPreExecute() {
            // The indicator and isLoading are set only when isHidden is false, and while isLoading
            // stays true, scroll paging is blocked.
            if (!isHidden) {
                showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
                isLoading = true;
            }
        }

        @Override
        public void onPostExecute() {
            try {
                // Only a buzz list reacts when the categories load finishes: it reads its rows
                // from LocationsListManager. An empty or null list calls refresh, which starts
                // BuzzListLoaderTask, and otherwise the list is shown.
                if (isBuzz) {

                    locationsList = localBuzzListManager.getLocationList();
                    lastPageLoaded = localBuzzListManager.getLocationList();

                    if (locationsList == null || locationsList.isEmpty()) {
                        refresh();
                    } else {
                        runOnUiThread(returnRes);
                    }
                    isLoading = false;
                    hideLoadingStatusBar();
                }

            } catch (Exception e) {
                showAlert(getString(R.string.error) + ": " + getString(R.string.warning_try_again_or_cancel_message));
            }
        }
    };
    AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // The check fires when the last row is visible; for example, first 5 plus visible 5
            // equals a total of 10. Buzz lists and requests already in flight are skipped.
            if (firstVisibleItem + visibleItemCount == totalItemCount && !isBuzz && !isLoading) {

                if (!hasMore) {

                    // With no more pages, reaching the bottom only hides the loading status bar.
                    hideLoadingStatusBar();
                } else {
                    isLoading = true;
                    // mPageNum is the last page loaded; the loader asks for the page after it.
                    milanTaskManager.startLoadLocationsList(loadingLocationsListerner, currentCategory, mPageNum);
                }

            }

        }
    };
    //endregion
}
