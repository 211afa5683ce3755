/*
 * Singleton cache of location lists per category key, with a page counter per key kept in a second
 * map. addLocationDataSet starts a key at page 1 with a copy of its first page, and addMoreToSet
 * appends a page and counts up. The remove methods clear both maps together, so the two keep the
 * same keys. Entries stay until removed or until the instance is destroyed.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Caches the locations of each category already shown, keyed "parentId~categoryId", with the
 * number of pages held.
 */
public class LocationsListsCacheManager {

    private static LocationsListsCacheManager instance = null;

    private HashMap<String, ArrayList<Loc>> _lists = new HashMap<String, ArrayList<Loc>>();
    /**
     * Holds the same keys as _lists.
     */
    private HashMap<String, Integer> _pageNumbers = new HashMap<String, Integer>();

    public static synchronized LocationsListsCacheManager getInstance() {
        if (instance == null) {
            instance = new LocationsListsCacheManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    public boolean containsKey(String key) {
        return _lists.containsKey(key);
    }

    public ArrayList<Loc> getLocationsList(String key) {
        return _lists.get(key);
    }

    /**
     * The number of pages held for the key: 1 after addLocationDataSet, one more per addMoreToSet.
     */
    public int getLocationListPageNumber(String key) {
        // Check containsKey first: a count is stored only for keys started by addLocationDataSet.
        return _pageNumbers.get(key);
    }

    /**
     * Starts the set of a key with its first page. The load date is not kept: nothing expires.
     */
    public void addLocationDataSet(String key, ArrayList<Loc> locations, Date loadDate) {
        // The first page is copied, so later appends do not change the caller's list.
        _lists.put(key, new ArrayList<Loc>(locations));
        _pageNumbers.put(key, 1);
    }

    /**
     * Appends the next page to the set of a key.
     */
    public void addMoreToSet(String key, ArrayList<Loc> locations) {
        // The key must already have a set. For example, after a first page and two addMoreToSet
        // calls, the count is 3.
        _lists.get(key).addAll(locations);
        _pageNumbers.put(key, _pageNumbers.get(key) + 1);
    }

    public void removeLocationList(String key) {
        _lists.remove(key);
        _pageNumbers.remove(key);
    }

    public void removeAll() {
        _lists.clear();
        _pageNumbers.clear();
    }
}
