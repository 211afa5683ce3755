/*
 * Singleton holding one reference to the time-limited offers. The setter replaces the reference
 * whole, and destroyInstance discards it along with the holder.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * Holds the time-limited offers. A loaded list counts as held even when it is empty.
 */
public class LimitedTimeOfferListManager {

    private static LimitedTimeOfferListManager instance = null;

    private ArrayList<Offer> _limitedTimeOfferList;

    public static synchronized LimitedTimeOfferListManager getInstance() {
        if (instance == null) {
            instance = new LimitedTimeOfferListManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    public ArrayList<Offer> getLimitedTimeOfferList() {
        return _limitedTimeOfferList;
    }

    public void setLimitedTimeOfferList(ArrayList<Offer> offerList) {
        _limitedTimeOfferList = offerList;
    }

    public boolean getHasList() {
        // Only null counts as no list, so setting null again makes this false.
        return _limitedTimeOfferList != null;
    }
}
