/*
 * Fetches one location's feed and reads the first <location> found at any depth; anything after it
 * is left unread.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;

import com.zalsanix.milan.api.pojo.Loc;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Parses one {@code <location>} with its offers.
 */
public class LocationXmlParser extends ApiXmlParser {

    private final boolean _includeOfferCategories;

    public LocationXmlParser(String url, Context context, String userName, String password, Boolean includeOfferCategories) {
        super(url, userName, password);
        // Boolean.TRUE.equals turns a null setting into false instead of throwing on unboxing.
        _includeOfferCategories = Boolean.TRUE.equals(includeOfferCategories);
    }

    /**
     * @param categoryId given to the offers that carry no category of their own, when above zero
     * @return the location, or null when the answer holds none
     */
    public Loc parse(int categoryId) throws IOException, XmlPullParserException {
        XmlPullParser parser = fetch();
        // An answer with no <location> element gives null, so callers must check before use.
        if (!nextStartTag(parser, "location")) return null;
        return readLoc(parser, _includeOfferCategories, categoryId);
    }
}
