/*
 * Adds paging on top of HeldListActivity's load-and-show cycle. mPageNum counts the pages the held
 * list should contain: loadPage sets it before a load, and showHeldList works it out from the held
 * size on resume. bindList uses it to decide whether another page may exist. The scroll listener
 * then loads the next page once the last row is visible.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;

import java.util.ArrayList;

/**
 * The guide locations that GuideLocationsListManager holds, loaded when it holds none and a page
 * more each time the list is scrolled to its end; a pull reloads them from page 1, a tap opens the
 * location, and none at all (or a failed first load) opens the out-of-area screen.
 */
public class GuideListActivity extends HeldListActivity<Loc> {

    // The per_page of UrlUtil.composeLocationGuidesUrl.
    private static final int PAGE_SIZE = 10;

    private GuideLocationsListManager guideLocationsListManager;
    /**
     * Made on the first bind and refilled after that. It stays null until then, which the scroll
     * listener checks.
     */
    private LocationsListAdapter locationAdapter;
    // The pages the held list should hold; a list that fills them all may have a next page.
    private int mPageNum = 0;
    /**
     * True only while the last bound list filled every expected page. The scroll listener clears
     * it before asking for more, so one burst of scrolling asks only once.
     */
    private boolean hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guideLocationsListManager = GuideLocationsListManager.getInstance();

        list.setOnItemClickListener(OICL);
        list.setOnScrollListener(onscroll);
    }

    @Override
    int getTitleId() {
        return R.string.title_guide;
    }

    @Override
    boolean isLoading() {
        return milanTaskManager.isLoadingGuideLocations();
    }

    @Override
    boolean hasList() {
        return guideLocationsListManager.getHasList();
    }

    @Override
    void refresh() {
        // A pull always starts over from page 1.
        loadPage(1);
    }

    private void loadPage(int page) {
        // Set before the load, so bindList judges the result against this page count.
        mPageNum = page;
        // The loader takes the last page loaded.
        milanTaskManager.startloadingGuideLocations(loadListener, page - 1);
    }

    @Override
    void showHeldList() {
        // Rounds the held size up to whole pages. For example, 23 locations give (23 + 9) / 10 = 3
        // pages and 20 give 2, so a full last page still allows another.
        mPageNum = (guideLocationsListManager.getGuideLocationsList().size() + PAGE_SIZE - 1) / PAGE_SIZE;
        showList();
    }

    @Override
    ArrayList<Loc> getHeldList() {
        return guideLocationsListManager.getGuideLocationsList();
    }

    @Override
    void bindList(ArrayList<Loc> locations) {
        // A full set means there may be more. With mPageNum at 3, 30 locations set hasMore, while
        // 27 clear it and paging stops.
        hasMore = locations.size() >= mPageNum * PAGE_SIZE;
        if (locationAdapter == null) {
            locationAdapter = new LocationsListAdapter(this, R.layout.milan_lib_ui_list_item_location, new ArrayList<Loc>(locations));
            list.setAdapter(locationAdapter);
        } else {
            // Refilled in place, so a next page keeps the scroll position.
            locationAdapter.clear();
            locationAdapter.addAllLocations(locations);
        }
    }

    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The pull-to-refresh header row reports id -1.
            if (id == -1) {
                return;
            }
            // Read by id rather than position, because position also counts the header row.
            Loc loc = locationAdapter.getItem((int) id);
            Intent intent = new Intent(GuideListActivity.this, LocationShowActivity.class);
            intent.putExtra(LocationShowActivity.L_LOCATION, loc);
            intent.putExtra("trackerViewName", loc.getName());
            startActivity(intent);
        }
    };

    AbsListView.OnScrollListener onscroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires while the last row is in view. hasMore and isLoading keep repeated scroll
            // events from starting a second load.
            if (locationAdapter != null && firstVisibleItem + visibleItemCount == totalItemCount && hasMore
                    && !isLoading()) {
                hasMore = false;
                loadPage(mPageNum + 1);
            }
        }
    };
}
