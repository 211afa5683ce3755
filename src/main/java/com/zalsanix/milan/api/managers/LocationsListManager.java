/*
 * Singleton holding the local-buzz location list. The list starts empty rather than null, so
 * readers can iterate it before any load. setLocationList replaces the reference.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;

/**
 * Holds the local-buzz locations that MilanCategoryLoader fetches.
 */
public class LocationsListManager {

    private static LocationsListManager instance = null;

    private ArrayList<Loc> _locationList = new ArrayList<Loc>();

    public static synchronized LocationsListManager getInstance() {
        if (instance == null) {
            instance = new LocationsListManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    public ArrayList<Loc> getLocationList() {
        return _locationList;
    }

    public void setLocationList(ArrayList<Loc> locationList) {
        _locationList = locationList;
    }

    /**
     * Empties the list, to free memory; the next category load fills it again.
     */
    public void destroyList() {
        // A new list is made instead of clearing the old one, so a reader still holding the old
        // list keeps its contents.
        _locationList = new ArrayList<Loc>();
    }
}
