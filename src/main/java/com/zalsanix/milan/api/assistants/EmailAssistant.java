/*
 * Builds the HTML body of an offer-sharing email by appending escaped offer fields to one
 * StringBuilder in a fixed order, then the offer link that OfferShowFacebookAssistant.offerLink
 * builds from the context's API URL. Optional parts (place, code and end date) are skipped when
 * absent. Every text goes through encode, so null fields become empty text.
 */
package com.zalsanix.milan.api.assistants;

import android.content.Context;
import android.text.TextUtils;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Composes the HTML body of an email sharing an offer: headline, place, subheading, details,
 * coupon code, end date and a link to the offer.
 */
public class EmailAssistant {

    public static String composeOfferEmail(Context context, Offer offer, String campaignId, String locale) {
        StringBuilder html = new StringBuilder();

        html.append("<b>").append(encode(offer.getHeadline())).append("</b><br/>");
        if (offer.getLocation_name() != null) {
            html.append(encode(offer.getLocation_name())).append("<br/>");
        }
        html.append(encode(offer.getSubheading())).append("<br/><br/>");
        html.append(encode(offer.getDetails())).append("<br/><br/>");
        if (offer.getOffercode() != null && offer.getOffercode().length() > 0) {
            html.append("Code: <b>").append(encode(offer.getOffercode())).append("</b><br/>");
        }
        if (offer.getActive_end_date() != null) {
            // The end date uses the long date style of a Locale built from the locale string, so
            // the month name follows that language.
            html.append("Expires: ")
                    .append(DateFormat.getDateInstance(DateFormat.LONG, new Locale(locale)).format(offer.getActive_end_date()))
                    .append("<br/>");
        }

        String link = OfferShowFacebookAssistant.offerLink(offer, UrlUtil.getApiUrl(context), campaignId, locale);
        // The link is escaped both as the href value and as the visible text, so an ampersand in
        // its query becomes &amp; in both places.
        html.append("<br/><a href=\"").append(encode(link)).append("\">").append(encode(link)).append("</a>");

        return html.toString();
    }

    private static String encode(String text) {
        // Null gives an empty string instead of the text "null". Other text has its HTML special
        // characters escaped by TextUtils.htmlEncode.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
