/*
 * Drives the home list from the shared category holder and the task manager's category load.
 * onResume attaches loadCategoriesListener and then either waits for a running load, shows the
 * held list, or starts a load. onPause detaches the listener, so only the visible screen gets
 * callbacks. Every finished load and every held list goes through showCategories, which rebuilds
 * the adapter from a copy of the held list. A tap maps the category's id to its screen. Buzz and
 * server categories also carry any cached location list along.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the categories CategoryListManager holds, synthetic ones (-2 time limited, -1
 * top deals, -3 local buzz) first. They are loaded when none are held; no categories at all opens
 * the out-of-area screen.
 */
public class CategoryListActivity extends ListAndBannerActivity {

    /**
     * Taken once for milanapp. It runs the category load and says whether one is running, which
     * every load decision here checks.
     */
    private MilanTaskRunnerManager milanTaskManager;
    /**
     * Rebuilt on each showCategories. The click listener reads the tapped category from it.
     */
    private CategoryAdapter categoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);

        tvHeaderText.setText(R.string.title_categories);
        // Home has no map or refresh button; the list is refreshed only by pulling it.
        findViewById(R.id.header_map_container).setVisibility(View.GONE);
        findViewById(R.id.header_refresh_container).setVisibility(View.GONE);

        // Of the three list views the base class offers, home uses only the pull-to-refresh list.
        list.setVisibility(View.VISIBLE);
        svList.setVisibility(View.GONE);
        lyList.setVisibility(View.GONE);

        list.setCacheColorHint(Color.TRANSPARENT);
        list.setOnItemClickListener(OICL);
        list.setLockScrollWhileRefreshing(true);
        list.setShowLastUpdatedText(true);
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

        // Location updates are on while home shows (a list screen may have turned them off), unless
        // a fixed location is in use.
        if (LocationLoader.getInstance(milanapp).getFixedLocation() == null) {
            LocationLoader.getInstance(milanapp).enableLocationManager(true);
        }
        // Set before the choice below, so callbacks from a load that is already running reach this
        // screen.
        milanTaskManager.setCategoryListener(loadCategoriesListener);
        // A running load reports to the listener; held categories show at once; otherwise they
        // are loaded now.
        if (milanTaskManager.isLoadCategoriesRunning()) {
            showLoadingCategories();
        } else if (hasCategories()) {
            showCategories();
        } else {
            milanTaskManager.startGetCategories(loadCategoriesListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The next screen sets its own listener on resume; a load that ends meanwhile is shown
        // from the manager when this screen comes back.
        milanTaskManager.removeCategoryListener();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before the base teardown.
        list.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RADIUS_SELECT is the location choice; a new location needs new categories.
        if (requestCode == RADIUS_SELECT && resultCode == Activity.RESULT_OK
                && !milanTaskManager.isLoadCategoriesRunning()) {
            milanTaskManager.startGetCategories(loadCategoriesListener);
        }
    }

    /**
     * False for both null and an empty list. On resume either one starts a load, and after a load
     * either one opens the out-of-area screen.
     */
    private boolean hasCategories() {
        List<Category> categories = CategoryListManager.getInstance().getCategoryList();
        return categories != null && categories.size() > 0;
    }

    /**
     * Pulling during a running load starts nothing new. The running load's onPostExecute ends the
     * refresh through showCategories.
     */
    private void refresh() {
        if (!milanTaskManager.isLoadCategoriesRunning()) {
            milanTaskManager.startGetCategories(loadCategoriesListener);
        } else {
            Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
        }
    }

    private void showCategories() {
        hideLoadingStatusBar();
        list.onRefreshComplete();
        if (hasCategories()) {
            // A copy, so later changes to the manager's list do not alter the adapter's rows
            // without notice.
            categoryAdapter = new CategoryAdapter(this, new ArrayList<Category>(CategoryListManager.getInstance().getCategoryList()));
            list.setAdapter(categoryAdapter);
        } else {
            // Reached when the held list is null or empty, such as after a load that found no
            // categories.
            showOutOfArea(R.string.title_categories);
        }
    }

    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The pull-to-refresh header row reports id -1.
            if (id == -1) {
                return;
            }

            Category category = categoryAdapter.getItem(position);
            Intent intent;
            // The synthetic top deals (-1) and time limited (-2) categories open their own offer
            // screens and get no extra except the tracker name.
            if (category.getId() == -1) {
                intent = new Intent(CategoryListActivity.this, OfferListActivity.class);
            } else if (category.getId() == -2) {
                intent = new Intent(CategoryListActivity.this, LimitedTimeOfferListActivity.class);
            } else {
                // Local buzz (-3) and every server category: LocationsListActivity tells buzz
                // from the category's name, and shows a cached list handed in without a request.
                intent = new Intent(CategoryListActivity.this, LocationsListActivity.class);
                intent.putExtra(LocationsListActivity.CATEGORY, category);
                String key = LocationsListActivity.cacheKey(category);
                if (LocationsListsCacheManager.getInstance().containsKey(key)) {
                    intent.putParcelableArrayListExtra(LocationsListActivity.LOCATION_LIST, LocationsListsCacheManager.getInstance().getLocationsList(key));
                }
            }
            // Every category screen gets the category name as its tracker view name.
            intent.putExtra("trackerViewName", category.getName());
            startActivity(intent);
        }
    };

    private MilanTaskRunnerManager.LoadingDataListener loadCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {

        @Override
        public void onPreExecute() {
            showLoadingCategories();
        }

        @Override
        public void onProgressUpdate(String status) {
            // Both the plain and the localized error prefix count as errors. An error shows as a
            // long toast, and any other status goes to the loading bar.
            if (status.contains("Error:") || status.contains(getString(R.string.error) + ":")) {
                Toast.makeText(CategoryListActivity.this, status, Toast.LENGTH_LONG).show();
            } else {
                showLoadingStatusBar(status);
            }
        }

        @Override
        public void onPostExecute() {
            // Whatever the outcome, showCategories decides from what the manager now holds, so an
            // empty result opens the out-of-area screen.
            showCategories();
        }
    };

    /**
     * Rows of milan_lib_ui_list_item_category: the name, and the icon of a synthetic category.
     */
    private static class CategoryAdapter extends ArrayAdapter<Category> {

        CategoryAdapter(Activity activity, ArrayList<Category> categories) {
            super(activity, R.layout.milan_lib_ui_list_item_category, categories);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.milan_lib_ui_list_item_category, parent, false);
            }
            Category category = getItem(position);
            ((TextView) v.findViewById(R.id.category_text)).setText(category.getName());

            ImageView image = (ImageView) v.findViewById(R.id.category_image);
            // The icons are local drawables, so the image spinner is always hidden.
            v.findViewById(R.id.pb_category_image).setVisibility(View.GONE);
            // 0 means no icon. Server categories get an INVISIBLE image, so its space is kept and
            // names line up with the iconed rows.
            int icon = 0;
            if (category.getId() == -1) {
                icon = R.drawable.milan_lib_ui_list_small_top_ten;
            } else if (category.getId() == -2) {
                icon = R.drawable.milan_lib_ui_list_small_alarm_clock;
            } else if (category.getId() == -3) {
                icon = R.drawable.milan_lib_ui_list_smal_buzz_bee;
            }
            if (icon != 0) {
                image.setImageResource(icon);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }
}
