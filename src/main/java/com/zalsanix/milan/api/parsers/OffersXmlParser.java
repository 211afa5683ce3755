/*
 * Fetches an offers feed and turns it into a list of Offer objects through the shared readOffers.
 * Whether offer categories are read is fixed when the parser is built.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parses {@code <offers><offer>..</offer></offers>}.
 */
public class OffersXmlParser extends ApiXmlParser {

    private final boolean _includeOfferCategories;

    public OffersXmlParser(String url, MilanApp app, String userName, String password, Boolean includeOfferCategories) {
        super(url, userName, password);
        // Boolean.TRUE.equals treats a null argument as false, so passing null never throws an
        // unboxing exception.
        _includeOfferCategories = Boolean.TRUE.equals(includeOfferCategories);
    }

    public ArrayList<Offer> parse() throws IOException, XmlPullParserException {
        return readOffers(fetch(), _includeOfferCategories);
    }
}
