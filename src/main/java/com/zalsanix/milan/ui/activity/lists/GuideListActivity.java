package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.adapters.LocationsListAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * The guide locations that GuideLocationsListManager holds, loaded when it holds none and a page
 * more each time the list is scrolled to its end; a pull reloads them from page 1, a tap opens the
 * location, and none at all (or a failed first load) opens the out-of-area screen.
 */
public class GuideListActivity extends ListAndBannerActivity {

    // The per_page of UrlUtil.composeLocationGuidesUrl.
    private static final int PAGE_SIZE = 10;

    MilanTaskRunnerManager milanTaskManager;
    private GuideLocationsListManager guideLocationsListManager;
    private LocationsListAdapter locationAdapter;
    // The pages the held list should hold; a list that fills them all may have a next page.
    private int mPageNum = 0;
    private boolean hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
        guideLocationsListManager = GuideLocationsListManager.getInstance();

        tvHeaderText.setText(R.string.title_guide);
        list.setOnItemClickListener(OICL);
        list.setOnScrollListener(onscroll);
        list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPage(1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load started elsewhere (the out-of-area screen's refresh) tells nobody, so it is
        // started again for this screen.
        if (milanTaskManager.isLoadingGuideLocations() || !guideLocationsListManager.getHasList()) {
            loadPage(1);
        } else {
            mPageNum = (guideLocationsListManager.getGuideLocationsList().size() + PAGE_SIZE - 1) / PAGE_SIZE;
            showList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isHidden = true;
    }

    private void loadPage(int page) {
        mPageNum = page;
        // The loader takes the last page loaded.
        milanTaskManager.startloadingGuideLocations(loadListener, page - 1);
    }

    private void showList() {
        hideLoadingStatusBar();
        list.onRefreshComplete();
        ArrayList<Loc> locations = guideLocationsListManager.getGuideLocationsList();
        if (locations == null || locations.isEmpty()) {
            showOutOfArea();
            return;
        }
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

    private void showOutOfArea() {
        if (isHidden) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), OutOfAreaActivity.class);
        intent.putExtra(OutOfAreaActivity.TITLE_ID, R.string.title_guide);
        startActivity(intent);
        finish();
    }

    AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The pull-to-refresh header row reports id -1.
            if (id == -1) {
                return;
            }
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
            if (locationAdapter != null && firstVisibleItem + visibleItemCount == totalItemCount && hasMore
                    && !milanTaskManager.isLoadingGuideLocations()) {
                hasMore = false;
                loadPage(mPageNum + 1);
            }
        }
    };

    private MilanTaskRunnerManager.LoadingDataListener loadListener = new MilanTaskRunnerManager.LoadingDataListener() {
        @Override
        public void onPreExecute() {
            showLoadingCategories();
        }

        @Override
        public void onProgressUpdate(final String status) {
            // A failed load reports from the loading thread and ends without onPostExecute.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GuideListActivity.this, status, Toast.LENGTH_LONG).show();
                    showList();
                }
            });
        }

        @Override
        public void onPostExecute() {
            showList();
        }
    };
}
