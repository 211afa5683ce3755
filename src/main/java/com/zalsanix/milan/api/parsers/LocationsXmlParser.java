/*
 * Fetches a page of locations and returns every <location> element as a Loc in document order;
 * request and XML failures are thrown to the caller.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;

import com.zalsanix.milan.api.pojo.Loc;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parses a page of {@code <locations><location>..</location></locations>}, each with its images
 * and offers.
 */
public class LocationsXmlParser extends ApiXmlParser {

    private final boolean _includeOfferCategories;

    public LocationsXmlParser(String url, Context context, String userName, String password, Boolean includeOfferCategories) {
        super(url, userName, password);
        _includeOfferCategories = Boolean.TRUE.equals(includeOfferCategories);
    }

    /**
     * @param categoryId given to the offers that carry no category of their own, when above zero
     */
    public ArrayList<Loc> parse(int categoryId) throws IOException, XmlPullParserException {
        // Example: categoryId 5 sets 5 on every offer whose category id is 0, across all locations
        // on the page.
        return readLocs(fetch(), _includeOfferCategories, categoryId);
    }
}
