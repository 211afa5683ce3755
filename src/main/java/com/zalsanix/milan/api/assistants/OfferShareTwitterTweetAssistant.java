/*
 * Gets the text of a tweet for an offer by posting an offer_share document through XmlPost and
 * reading the share_text element from the XML answer. The post runs on a new thread that the
 * caller then joins, so the call blocks until the request ends. The result passes between the
 * threads through a one-element array that starts as the fallback text.
 */
package com.zalsanix.milan.api.assistants;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.zalsanix.milan.api.utils.DeviceUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Obtains the text of a tweet about an offer from the offer shares endpoint
 * (UrlUtil.composeOfferSharesUrl).
 */
public class OfferShareTwitterTweetAssistant {

    private static final String TAG = "TwitterTweetAssistant";

    /**
     * Posts the offer to the shares endpoint and returns the {@code <share_text>} of the answer.
     * The caller is on the UI thread and needs the text at once, so the request runs on its own
     * thread and this method waits for it. When the request fails or the answer has no text, the
     * tweet is shareText followed by the headline.
     */
    public static String runObtainShareTextThread(Context context, final String url, String campaignId, int offerId, int categoryId,
                                                  String headline, String shareText, final String login, final String password) {
        // The device UUID is sent as phone_number, and service is always Twitter. Each value is
        // escaped by XmlPost.element.
        final String xml = "<offer_share>"
                + XmlPost.element("phone_number", DeviceUtil.getUUID(context))
                + XmlPost.element("offer_id", offerId)
                + XmlPost.element("category_id", categoryId)
                + XmlPost.element("campaign_id", campaignId)
                + XmlPost.element("service", "Twitter")
                + XmlPost.element("headline", headline)
                + XmlPost.element("share_text", shareText)
                + "</offer_share>";
        // The array is final so that the anonymous Runnable can write into it. It holds the
        // fallback until the answer replaces it: shareText "Great deal:" with headline "2 for 1"
        // gives "Great deal: 2 for 1".
        final String[] tweet = {shareText + " " + headline};

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String text = readShareText(XmlPost.post(url, login, password, xml));
                    // Only a non-empty share_text replaces the fallback; an empty or missing
                    // element keeps it.
                    if (text != null && text.length() > 0) {
                        tweet[0] = text;
                    }
                } catch (Exception e) {
                    // Any failure, whether network, HTTP status or parsing, is logged, and the
                    // fallback is returned.
                    Log.e(TAG, e.toString());
                }
            }
        });
        thread.start();
        try {
            // join waits for the request thread, and its completion makes the write to tweet[0]
            // visible on this thread.
            thread.join();
        } catch (InterruptedException e) {
            // When interrupted, the wait ends early and the interrupt flag is set again for the
            // caller. Whatever tweet[0] holds at that moment is returned.
            Thread.currentThread().interrupt();
        }

        return tweet[0];
    }

    /**
     * Scans the answer with a pull parser and returns the trimmed text of the first share_text
     * element at any depth, or null when there is none.
     */
    private static String readShareText(String body) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "share_text".equals(parser.getName())) {
                return parser.nextText().trim();
            }
        }
        return null;
    }
}
