/*
 * Single shared map from location id to Loc, ordered by id; addLocation replaces any entry with
 * the same id, and removeLocation does nothing when the id is absent.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.TreeMap;

/**
 * Caches the locations of offers by location id, so an offer's location is fetched once.
 * MilanLocationCacheCleaner removes the ones no held offer refers to.
 */
public class OfferLocationCacheManager {

    private static OfferLocationCacheManager instance = null;

    /**
     * It starts empty rather than null, so getOfferLocations never returns null while the instance
     * lives; TreeMap is not thread-safe, so callers on different threads must coordinate.
     */
    private TreeMap<Integer, Loc> _offerLocations = new TreeMap<Integer, Loc>();

    public static synchronized OfferLocationCacheManager getInstance() {
        if (instance == null) {
            instance = new OfferLocationCacheManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    /**
     * The live map, not a copy.
     */
    public TreeMap<Integer, Loc> getOfferLocations() {
        return _offerLocations;
    }

    public void addLocation(int locationId, Loc location) {
        _offerLocations.put(locationId, location);
    }

    public void removeLocation(int locationId) {
        _offerLocations.remove(locationId);
    }
}
