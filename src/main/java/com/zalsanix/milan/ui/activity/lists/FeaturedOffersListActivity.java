/*
 * Plugs the campaign picture list into HeldListActivity. Load state and the held list come from
 * the task manager and CampaignPicturesManager. refresh starts the picture load with the base
 * listener, and bindList makes a fresh OfferAdapter on every show.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.os.Bundle;

import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.adapters.OfferAdapter;

import java.util.ArrayList;

/**
 * The featured offer slides that CampaignPicturesManager holds, loaded when it holds none; a pull
 * reloads them, and none at all opens the out-of-area screen.
 */
public class FeaturedOffersListActivity extends HeldListActivity<Offer> {

    private CampaignPicturesManager campaignPicturesManager;
    OfferAdapter offerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaignPicturesManager = CampaignPicturesManager.getInstance();
    }

    @Override
    int getTitleId() {
        return R.string.title_featured_offers;
    }

    @Override
    boolean isLoading() {
        return milanTaskManager.isLoadingCampaignPictures();
    }

    @Override
    boolean hasList() {
        // Only null counts as not held. An empty list counts as held, and showList then opens the
        // out-of-area screen without starting a new load.
        return campaignPicturesManager.getCampaignPictureList() != null;
    }

    @Override
    void refresh() {
        milanTaskManager.startLoadCampaignPictures(loadListener);
    }

    @Override
    ArrayList<Offer> getHeldList() {
        return campaignPicturesManager.getCampaignPictureList();
    }

    @Override
    void bindList(ArrayList<Offer> offers) {
        // Built on a copy of the held list, and made anew on each show.
        offerAdapter = new OfferAdapter(this, R.layout.milan_lib_ui_list_item_offer, new ArrayList<Offer>(offers), false, null);
        list.setAdapter(offerAdapter);
    }
}
