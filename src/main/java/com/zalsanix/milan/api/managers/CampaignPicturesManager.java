/*
 * Process-wide holder of the campaign picture offers. The singleton keeps one list reference,
 * which each setter call replaces and which is null until the first call. destroyInstance drops
 * the holder, so the next getInstance starts with no list.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * Holds the campaign pictures (the featured offer slides); each load replaces the whole list.
 */
public class CampaignPicturesManager {

    private static CampaignPicturesManager instance = null;

    private ArrayList<Offer> _campaignPictureList;

    public static synchronized CampaignPicturesManager getInstance() {
        if (instance == null) {
            instance = new CampaignPicturesManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        instance = null;
    }

    public ArrayList<Offer> getCampaignPictureList() {
        return _campaignPictureList;
    }

    public void setCampaignPictureList(ArrayList<Offer> pictures) {
        // The list is stored as given, so later changes the caller makes to it show here.
        _campaignPictureList = pictures;
    }
}
