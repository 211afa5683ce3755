/*
 * Process-wide holder for the offer list that other code stores and reads back; getHasList reports
 * only whether a list has been set since this instance was created.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * Holds the top-ten offers. A loaded list counts as held even when it is empty.
 */
public class OfferListManager {

    private static OfferListManager instance = null;

    private ArrayList<Offer> _offerList;

    public static synchronized OfferListManager getInstance() {
        if (instance == null) {
            instance = new OfferListManager();
        }
        return instance;
    }

    /**
     * A later getInstance starts again with no list, so getHasList is false until the next set.
     */
    public static synchronized void destroyInstance() {
        instance = null;
    }

    public ArrayList<Offer> getOfferList() {
        return _offerList;
    }

    public void setOfferList(ArrayList<Offer> offerList) {
        _offerList = offerList;
    }

    public boolean getHasList() {
        return _offerList != null;
    }
}
