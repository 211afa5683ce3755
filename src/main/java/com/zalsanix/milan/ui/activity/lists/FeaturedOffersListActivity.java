package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;
import com.zalsanix.milan.ui.objects.PullToRefreshListView;

import java.util.ArrayList;

/**
 * The featured offer slides that CampaignPicturesManager holds, loaded when it holds none; a pull
 * reloads them, and none at all opens the out-of-area screen.
 */
public class FeaturedOffersListActivity extends ListAndBannerActivity {

    MilanTaskRunnerManager milanTaskManager;
    private CampaignPicturesManager campaignPicturesManager;
    OfferAdapter offerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        milanTaskManager = MilanTaskRunnerManager.getInstance(milanapp);
        campaignPicturesManager = CampaignPicturesManager.getInstance();

        tvHeaderText.setText(R.string.title_featured_offers);
        list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load started elsewhere (the out-of-area screen's refresh) tells nobody, so it is
        // started again for this screen.
        if (milanTaskManager.isLoadingCampaignPictures() || campaignPicturesManager.getCampaignPictureList() == null) {
            refresh();
        } else {
            showList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isHidden = true;
    }

    private void refresh() {
        milanTaskManager.startLoadCampaignPictures(loadListener);
    }

    private void showList() {
        hideLoadingStatusBar();
        list.onRefreshComplete();
        ArrayList<Offer> offers = campaignPicturesManager.getCampaignPictureList();
        if (offers == null || offers.isEmpty()) {
            showOutOfArea();
            return;
        }
        offerAdapter = new OfferAdapter(this, R.layout.milan_lib_ui_list_item_offer, new ArrayList<Offer>(offers), false, null);
        list.setAdapter(offerAdapter);
    }

    private void showOutOfArea() {
        if (isHidden) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), OutOfAreaActivity.class);
        intent.putExtra(OutOfAreaActivity.TITLE_ID, R.string.title_featured_offers);
        startActivity(intent);
        finish();
    }

    private MilanTaskRunnerManager.LoadingDataListener loadListener = new MilanTaskRunnerManager.LoadingDataListener() {
        @Override
        public void onPreExecute() {
            showLoadingCategories();
        }

        @Override
        public void onProgressUpdate(final String status) {
            // Errors may be reported from the loading thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(FeaturedOffersListActivity.this, status, Toast.LENGTH_LONG).show();
                    showList();
                }
            });
        }

        @Override
        public void onPostExecute() {
            showList();
        }
    };
}
