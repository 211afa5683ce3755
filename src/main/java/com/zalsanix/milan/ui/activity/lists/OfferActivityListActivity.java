/*
 * Supplies the list hooks of HeldListActivity for news and events: the held list comes from the
 * NewsEventsListManager singleton, loading is started and tracked through the inherited
 * milanTaskManager, and each list handed back is shown through a fresh OfferActivitiesAdapter.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.os.Bundle;

import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.adapters.OfferActivitiesAdapter;

import java.util.ArrayList;

/**
 * The news and events that NewsEventsListManager holds, loaded when it holds none; a pull reloads
 * them, and none at all (or a failed first load) opens the out-of-area screen.
 */
public class OfferActivityListActivity extends HeldListActivity<NewsEvent> {

    private NewsEventsListManager newsEventsListManager;
    OfferActivitiesAdapter offerActivitiesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsEventsListManager = NewsEventsListManager.getInstance();
    }

    @Override
    int getTitleId() {
        return R.string.title_news_events;
    }

    @Override
    boolean isLoading() {
        return milanTaskManager.isLoadingNewsEvents();
    }

    @Override
    boolean hasList() {
        // Null means no list has been stored yet; an empty list still counts as held.
        return newsEventsListManager.getNewsEventsList() != null;
    }

    @Override
    void refresh() {
        // The inherited loadListener receives the outcome of this load.
        milanTaskManager.startloadingNewsEvents(loadListener);
    }

    @Override
    ArrayList<NewsEvent> getHeldList() {
        return newsEventsListManager.getNewsEventsList();
    }

    @Override
    void bindList(ArrayList<NewsEvent> newsEvents) {
        // The adapter gets its own copy of the list, so later changes to the manager's list do not
        // alter the rows shown.
        offerActivitiesAdapter = new OfferActivitiesAdapter(this, R.layout.milan_lib_ui_list_item_news_event, new ArrayList<NewsEvent>(newsEvents));
        list.setAdapter(offerActivitiesAdapter);
    }
}
