package com.zalsanix.milan.api.assistants;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;

/**
 * Posts the user's like or dislike of an offer to the ratings endpoint
 * (UrlUtil.composeOfferRatingsUrl) in the background; the answer is only logged.
 */
public class OfferShowRatingAssistant {

    private static final String TAG = "OfferShowRatingAssistant";

    public static void postPositiveRating(Context context, String url, Offer offer, String campaignId, String login, String password) {
        postRating(context, url, offer, campaignId, login, password, 1);
    }

    public static void postNegativeRating(Context context, String url, Offer offer, String campaignId, String login, String password) {
        postRating(context, url, offer, campaignId, login, password, -1);
    }

    /**
     * Body: {@code <rating><phone_number/><offer_id/><campaign_id/><value>1 or -1</value></rating>}.
     */
    private static void postRating(Context context, final String url, Offer offer, String campaignId,
                                   final String login, final String password, int value) {
        final String xml = "<rating>"
                + XmlPost.element("phone_number", DeviceUtil.getUUID(context))
                + XmlPost.element("offer_id", offer.getId())
                + XmlPost.element("campaign_id", campaignId)
                + XmlPost.element("value", value)
                + "</rating>";

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    XmlPost.post(url, login, password, xml);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                return null;
            }
        }.execute();
    }
}
