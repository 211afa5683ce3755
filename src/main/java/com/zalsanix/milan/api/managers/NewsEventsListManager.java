/*
 * Process-wide holder for one list of news events: getInstance creates the single instance under
 * the class lock, and callers store a list and read back the same reference.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.NewsEvent;

import java.util.ArrayList;

/**
 * Holds the news and events; each load replaces the whole list.
 */
public class NewsEventsListManager {

    private static NewsEventsListManager instance = null;

    private ArrayList<NewsEvent> _newsEventsList;

    public static synchronized NewsEventsListManager getInstance() {
        if (instance == null) {
            instance = new NewsEventsListManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        // The next getInstance then builds a new manager whose list is null, so the held events
        // are gone.
        instance = null;
    }

    public ArrayList<NewsEvent> getNewsEventsList() {
        return _newsEventsList;
    }

    public void setNewsEventsList(ArrayList<NewsEvent> newsEvents) {
        _newsEventsList = newsEvents;
    }
}
