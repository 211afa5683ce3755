/*
 * Singleton holding the guide location list. setGuideLocationsList replaces the list, and
 * addToGuideLocationsList appends a further page to it. The list is null until the first set, so a
 * set must come before any add.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;

/**
 * Holds the guide locations, page 1 replacing the list and later pages appended to it.
 */
public class GuideLocationsListManager {

    private static GuideLocationsListManager instance = null;

    private ArrayList<Loc> _guideLocationsList;

    public static synchronized GuideLocationsListManager getInstance() {
        if (instance == null) {
            instance = new GuideLocationsListManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    public boolean getHasList() {
        return _guideLocationsList != null;
    }

    public ArrayList<Loc> getGuideLocationsList() {
        return _guideLocationsList;
    }

    public void setGuideLocationsList(ArrayList<Loc> locations) {
        // The given list is kept and later appended to, so the caller's list object grows as well.
        _guideLocationsList = locations;
    }

    public void addToGuideLocationsList(ArrayList<Loc> locations) {
        _guideLocationsList.addAll(locations);
    }
}
