/*
 * Fetches a guide page and reads every <location> in it with its images and offers, passing 0 as
 * the category id, so offers keep only their own categories.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.ResourceUtils;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parses a page of the location guide, {@code <locations><location>..</location></locations>}; the
 * offers carry their categories when the app's include_offer_categories setting is "true".
 */
public class GuideLocationsXmlParser extends ApiXmlParser {

    private final boolean _includeOfferCategories;

    public GuideLocationsXmlParser(String url, MilanApp app, String userName, String password) throws ClassNotFoundException {
        super(url, userName, password);
        // The setting is read once, at construction, by reflection on the app's R$string class;
        // when that class cannot be found, Class.forName throws ClassNotFoundException and the
        // constructor passes it on.
        Class rClass = Class.forName(app.getPackageName() + ".R$string");
        _includeOfferCategories = app.getString(ResourceUtils.getResourceByName(rClass, "include_offer_categories")).contentEquals("true");
    }

    public ArrayList<Loc> parse() throws IOException, XmlPullParserException {
        return readLocs(fetch(), _includeOfferCategories, 0);
    }
}
