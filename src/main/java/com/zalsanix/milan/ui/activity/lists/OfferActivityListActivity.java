package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.adapters.OfferActivitiesAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * The news and events that NewsEventsListManager holds, loaded when it holds none; a pull reloads
 * them, and none at all (or a failed first load) opens the out-of-area screen.
 */
public class OfferActivityListActivity extends ListAndBannerActivity {

    MilanTaskRunnerManager milanTaskManager;
    private NewsEventsListManager newsEventsListManager;
    OfferActivitiesAdapter offerActivitiesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
        newsEventsListManager = NewsEventsListManager.getInstance();

        tvHeaderText.setText(R.string.title_news_events);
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
        // A load started elsewhere (the out-of-area screen's refresh) tells nobody, so it is
        // started again for this screen.
        if (milanTaskManager.isLoadingNewsEvents() || newsEventsListManager.getNewsEventsList() == null) {
            refresh();
        } else {
            showList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isHidden = true;
    }

    private void refresh() {
        milanTaskManager.startloadingNewsEvents(loadListener);
    }

    private void showList() {
        hideLoadingStatusBar();
        list.onRefreshComplete();
        ArrayList<NewsEvent> newsEvents = newsEventsListManager.getNewsEventsList();
        if (newsEvents == null || newsEvents.isEmpty()) {
            showOutOfArea();
            return;
        }
        offerActivitiesAdapter = new OfferActivitiesAdapter(this, R.layout.milan_lib_ui_list_item_news_event, new ArrayList<NewsEvent>(newsEvents));
        list.setAdapter(offerActivitiesAdapter);
    }

    private void showOutOfArea() {
        if (isHidden) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), OutOfAreaActivity.class);
        intent.putExtra(OutOfAreaActivity.TITLE_ID, R.string.title_news_events);
        startActivity(intent);
        finish();
    }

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
                    Toast.makeText(OfferActivityListActivity.this, status, Toast.LENGTH_LONG).show();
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
