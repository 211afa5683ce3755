/*
 * Removes entries from OfferLocationCacheManager on a worker thread by checking each cached
 * location against the offers held by the top-10, limited-time and favorite offer managers. Those
 * offers are gathered into one list, then a copy of the cache is walked and each location whose id
 * matches no offer's location id is removed. With clearAll true a match never keeps a location, so
 * every cached location is removed.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Cleans up outdated location caches.
 */
public class MilanLocationCacheCleaner extends AsyncTask<Void, String, Void> {

    /**
     * True empties the whole cache; false removes only locations that no gathered offer points to.
     */
    private boolean clearAll;

    public MilanLocationCacheCleaner(Boolean clear) {
        clearAll = clear;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // get the various managers
        OfferLocationCacheManager offerLocationCache = OfferLocationCacheManager.getInstance();
        OfferListManager top10OfferManager = OfferListManager.getInstance();
        LimitedTimeOfferListManager limitedOffersManager = LimitedTimeOfferListManager.getInstance();
        // Null app and listener are passed; here only the manager's existing list is read.
        FavoriteOffersListManager favoriteOffersManager = FavoriteOffersListManager.getInstance(null, null);

        // copy the locations map so we don't invalidate iterator
        TreeMap<Integer, Loc> cachedLocations = (TreeMap<Integer, Loc>) offerLocationCache.getOfferLocations().clone();

        // assemble a total offers list
        ArrayList<Offer> totalOffers = new ArrayList<Offer>();
        // A manager adds its offers only when it reports a list and that list is non-empty; offers
        // held by several managers are added once per manager.
        if (top10OfferManager.getHasList() && !top10OfferManager.getOfferList().isEmpty()) {
            totalOffers.addAll(top10OfferManager.getOfferList());
        }

        if (limitedOffersManager.getHasList() && !limitedOffersManager.getLimitedTimeOfferList().isEmpty()) {
            totalOffers.addAll(limitedOffersManager.getLimitedTimeOfferList());
        }

        if (favoriteOffersManager.getHasList() && !favoriteOffersManager.getOfferList().isEmpty()) {
            totalOffers.addAll(favoriteOffersManager.getOfferList());
        }

        // now iterate through the cache and see if any of these locations exist
        for (Loc loc : cachedLocations.values()) {
            // is there an offer with this loc?
            boolean hasId = false;
            for (Offer o : totalOffers) {
                // Example: offers with location ids 5 and 9 and a cache holding 5, 7 and 9 leave 5
                // and 9 when clearAll is false, and remove all three when it is true.
                if (loc.getId() == o.getLocation_id()) {
                    if(!clearAll) {
                        hasId = true;
                    }
                }
            }
            if (!hasId) {
                // remove this id
                offerLocationCache.removeLocation(loc.getId());
            }
        }

        return null;
    }
}
