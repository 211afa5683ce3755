/*
 * Fixes the order of work for its subclasses. onCreate sets the title and connects pull-to-refresh
 * to refresh. onResume either loads or shows what the manager holds. loadListener sends the load's
 * start, errors and end to the loading bar, a toast and showList. Subclasses say where the list
 * lives and how to bind it. showList is the one place that chooses between the out-of-area screen
 * and bindList.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.os.Bundle;
import android.widget.Toast;

import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Base of the featured offers, news and events and guide screens: the list a manager holds, loaded
 * when it holds none; a pull reloads it, and none at all (or a failed first load) opens the
 * out-of-area screen under the screen's title.
 */
abstract class HeldListActivity<T> extends ListAndBannerActivity {

    /**
     * Package visible, so subclasses read their load state from it and start their loads with it.
     */
    MilanTaskRunnerManager milanTaskManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);

        tvHeaderText.setText(getTitleId());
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
        if (isLoading() || !hasList()) {
            refresh();
        } else {
            showHeldList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isHidden = true;
    }

    /** The header's title, also the out-of-area screen's. */
    abstract int getTitleId();

    abstract boolean isLoading();

    abstract boolean hasList();

    /** Starts the load with loadListener. */
    abstract void refresh();

    abstract ArrayList<T> getHeldList();

    /** Shows the held items, never empty. */
    abstract void bindList(ArrayList<T> items);

    /** Shows the list held when the screen resumes. */
    void showHeldList() {
        showList();
    }

    void showList() {
        hideLoadingStatusBar();
        list.onRefreshComplete();
        ArrayList<T> items = getHeldList();
        // Null and empty lists go the same way, so bindList only ever gets items.
        if (items == null || items.isEmpty()) {
            showOutOfArea(getTitleId());
            return;
        }
        bindList(items);
    }

    MilanTaskRunnerManager.LoadingDataListener loadListener = new MilanTaskRunnerManager.LoadingDataListener() {
        @Override
        public void onPreExecute() {
            // Shows the loading bar while the load starts.
            showLoadingCategories();
        }

        @Override
        public void onProgressUpdate(String status) {
            // Errors only; onPostExecute follows and shows what is held.
            Toast.makeText(HeldListActivity.this, status, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPostExecute() {
            // Runs after every load, so success and failure both end in showList, which decides
            // from what is held.
            showList();
        }
    };
}
