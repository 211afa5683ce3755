package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parses a page of the location guide, {@code <locations><location>..</location></locations>}.
 */
public class GuideLocationsXmlParser extends ApiXmlParser {

    public GuideLocationsXmlParser(String url, MilanApp app, String userName, String password) {
        super(url, userName, password);
    }

    public ArrayList<Loc> parse() throws IOException, XmlPullParserException {
        return readLocs(fetch(), false, 0);
    }
}
