/*
 * Turns an offer into the JSON attachment of a Facebook post, and builds the offer's page link
 * that both the attachment and EmailAssistant use. The link goes into the attachment's href and,
 * when a picture is added, into the media entry as well.
 */
package com.zalsanix.milan.api.assistants;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the attachment of a Facebook post about an offer: a JSON object with the offer's
 * headline, a link to the offer on the API host, caption, description and, when the offer has
 * one, its picture.
 */
public class OfferShowFacebookAssistant {

    public static String composeFacebookAttachment(Offer offer, String apiUrl, String campaignId, String locale) {
        String link = offerLink(offer, apiUrl, campaignId, locale);

        try {
            JSONObject attachment = new JSONObject();
            attachment.put("name", offer.getHeadline());
            attachment.put("href", link);
            attachment.put("caption", offer.getSubheading());
            attachment.put("description", offer.getDetails());

            String image = offer.getImageurl();
            // No picture is attached when the image URL is empty or names missing.png.
            if (image != null && image.length() > 0 && !image.contains("missing.png")) {
                // Relative picture paths are on the API host, joined to its URL with one slash.
                if (!UrlUtil.isAbsoluteUrl(image)) image = apiUrl.replaceAll("/$", "") + (image.startsWith("/") ? "" : "/") + image;
                JSONObject media = new JSONObject();
                media.put("type", "image");
                media.put("src", image);
                media.put("href", link);
                // media is an array holding the single image entry.
                attachment.put("media", new JSONArray().put(media));
            }

            return attachment.toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The offer's page on the API host; also used by EmailAssistant.
     */
    static String offerLink(Offer offer, String apiUrl, String campaignId, String locale) {
        return apiUrl + (apiUrl.endsWith("/") ? "" : "/") + "offers/" + offer.getId() + "?cid=" + campaignId + "&locale=" + locale;
    }
}
