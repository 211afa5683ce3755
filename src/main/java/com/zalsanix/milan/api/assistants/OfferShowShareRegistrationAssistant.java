/*
 * Tells the server that an offer was shared. postRegistration builds the registration URL for the
 * locale from the application context. It wraps the device UUID, offer and category ids, campaign,
 * ad source and service in an offer_share document and posts it in the background through XmlPost.
 * Nothing is returned, and a failure only reaches the log under TAG.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Application;
import android.content.Context;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.UrlUtil;

/**
 * Records on the server that the user shared an offer, and through which service, by posting to
 * UrlUtil.composeOfferShareRegistrationUrl in the background.
 */
public class OfferShowShareRegistrationAssistant {

    private static final String TAG = "ShareRegistration";

    /**
     * Body: {@code <offer_share><phone_number/><offer_id/><category_id/><campaign_id/>
     * <ad_source/><service>Facebook, Twitter or Email</service></offer_share>}.
     *
     * @param campaignId the campaign the offer belongs to
     * @param adSource   the campaign the share is credited to
     */
    public static void postRegistration(Context context, String locale, String campaignId, Offer offer,
                                        String adSource, String service, String login, String password) {
        // The URL is built from the application context, so any Context of the app can be passed
        // in.
        String url = UrlUtil.composeOfferShareRegistrationUrl((Application) context.getApplicationContext(), locale);
        // category_id is taken from the offer itself, whereas in the Twitter share document the
        // caller passes it. campaign_id and ad_source may differ, as the parameter notes describe.
        String xml = "<offer_share>"
                + XmlPost.element("phone_number", DeviceUtil.getUUID(context))
                + XmlPost.element("offer_id", offer.getId())
                + XmlPost.element("category_id", offer.getCategory_id())
                + XmlPost.element("campaign_id", campaignId)
                + XmlPost.element("ad_source", adSource)
                + XmlPost.element("service", service)
                + "</offer_share>";

        XmlPost.postInBackground(TAG, url, login, password, xml);
    }
}
