/*
 * Sends a thumbs up or down for an offer. The two public methods differ only in the value, 1 or
 * -1, that they pass to postRating. postRating wraps the device UUID, offer id, campaign id and
 * value in a rating document and hands it to XmlPost.postInBackground. The calls return at once
 * and report no result.
 */
package com.zalsanix.milan.api.assistants;

import android.content.Context;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;

/**
 * Posts the user's like or dislike of an offer to the ratings endpoint
 * (UrlUtil.composeOfferRatingsUrl) in the background; the answer is only logged.
 */
public class OfferShowRatingAssistant {

    private static final String TAG = "OfferShowRatingAssistant";

    /**
     * Returns before the request is sent; a failure shows only in the log under TAG.
     */
    public static void postPositiveRating(Context context, String url, Offer offer, String campaignId, String login, String password) {
        postRating(context, url, offer, campaignId, login, password, 1);
    }

    public static void postNegativeRating(Context context, String url, Offer offer, String campaignId, String login, String password) {
        postRating(context, url, offer, campaignId, login, password, -1);
    }

    /**
     * Body: {@code <rating><phone_number/><offer_id/><campaign_id/><value>1 or -1</value></rating>}.
     */
    private static void postRating(Context context, String url, Offer offer, String campaignId,
                                   String login, String password, int value) {
        // The url is passed in by the caller rather than built here. The device UUID is sent as
        // phone_number.
        String xml = "<rating>"
                + XmlPost.element("phone_number", DeviceUtil.getUUID(context))
                + XmlPost.element("offer_id", offer.getId())
                + XmlPost.element("campaign_id", campaignId)
                + XmlPost.element("value", value)
                + "</rating>";

        XmlPost.postInBackground(TAG, url, login, password, xml);
    }
}
