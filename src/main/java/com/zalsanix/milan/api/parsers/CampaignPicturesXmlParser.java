/*
 * Fetches the slides feed and collects every <offer> in it, without categories. Any failure, HTTP
 * or XML, is logged with its message and gives an empty list, so callers cannot tell an empty feed
 * from a failed one.
 */
package com.zalsanix.milan.api.parsers;

import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * Parses the offer slides, {@code <offers><offer>..</offer></offers>}. Its loader calls it outside
 * any try, so a failed request is logged and gives an empty list instead of throwing.
 */
public class CampaignPicturesXmlParser extends ApiXmlParser {

    public CampaignPicturesXmlParser(String url, MilanApp app, String userName, String password) {
        super(url, userName, password);
    }

    public ArrayList<Offer> parse() {
        try {
            return readOffers(fetch(), false);
        } catch (Exception e) {
            Log.e("CampaignPicturesXmlParser", String.valueOf(e.getMessage()));
            return new ArrayList<Offer>();
        }
    }
}
