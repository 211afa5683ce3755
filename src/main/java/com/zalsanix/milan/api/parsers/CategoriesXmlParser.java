/*
 * Fetches the categories feed and builds one Category per <category> element, storing it in a
 * TreeMap under its id so iteration follows ascending id. Request and XML failures are thrown to
 * the caller.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Category;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Parses {@code <categories><category><id/><name/><parent_id/></category></categories>} into a
 * tree keyed and ordered by category id.
 */
public class CategoriesXmlParser extends ApiXmlParser {

    public CategoriesXmlParser(String url, MilanApp app, String userName, String password) {
        super(url, userName, password);
    }

    public TreeMap<Integer, Category> parse() throws IOException, XmlPullParserException {
        TreeMap<Integer, Category> categories = new TreeMap<Integer, Category>();
        XmlPullParser parser = fetch();
        while (nextStartTag(parser, "category")) {
            // A new object for each element, held in a final variable so the anonymous handler can
            // fill it.
            final Category category = new Category();
            readChildren(parser, new ChildHandler() {
                public boolean onChild(String name, XmlPullParser p) throws IOException, XmlPullParserException {
                    // A non-numeric id or parent_id throws NumberFormatException out of parse.
                    if (name.equals("id")) category.setId(Integer.parseInt(text(p)));
                    else if (name.equals("name")) category.setName(text(p));
                    else if (name.equals("parent_id")) category.setParent_id(Integer.parseInt(text(p)));
                    else return false;
                    return true;
                }
            });
            // When two categories share an id, the later one replaces the earlier.
            categories.put(category.getId(), category);
        }
        return categories;
    }
}
