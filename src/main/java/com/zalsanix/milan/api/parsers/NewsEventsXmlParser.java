/*
 * Reads a feed of news events into NewsEvent objects, each with its headline, active dates, image
 * URL and list of BasicLocation coordinates. parse fetches the document, then walks it one
 * news_event at a time, and readChildren calls a ChildHandler for each child element. The handler
 * for locations goes down two more levels through readLocations and fills the event's own location
 * list. Dates are parsed with one per-call SimpleDateFormat, and a bad date stops the whole parse
 * with an XmlPullParserException.
 */
package com.zalsanix.milan.api.parsers;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Parses {@code <news_events><news_event><headline/><active_start_date/><active_end_date/>
 * <image_url/><locations><location><lat/><lng/></location></locations></news_event></news_events>};
 * dates are yyyy-MM-dd.
 */
public class NewsEventsXmlParser extends ApiXmlParser {

    public NewsEventsXmlParser(String url, MilanApp app, String userName, String password) {
        super(url, userName, password);
    }

    /**
     * Returns every news_event in document order, and an empty list when the feed has none.
     */
    public ArrayList<NewsEvent> parse() throws IOException, XmlPullParserException {
        // SimpleDateFormat is not thread-safe, so each parse call makes its own instead of sharing
        // one.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<NewsEvent> events = new ArrayList<NewsEvent>();
        XmlPullParser parser = fetch();
        while (nextStartTag(parser, "news_event")) {
            final NewsEvent event = new NewsEvent();
            // The handler is an anonymous class, so it can only use final locals; event and
            // dateFormat are final for that reason.
            readChildren(parser, new ChildHandler() {
                public boolean onChild(String name, XmlPullParser p) throws IOException, XmlPullParserException {
                    if (name.equals("headline")) event.set_headline(text(p));
                    else if (name.equals("active_start_date")) event.set_active_start_date(date(dateFormat, text(p)));
                    else if (name.equals("active_end_date")) event.set_active_end_date(date(dateFormat, text(p)));
                    else if (name.equals("image_url")) event.set_image_url(text(p));
                    else if (name.equals("locations")) readLocations(p, event);
                    else return false;
                    // Returning true reports the element as read. The else branch returns false
                    // for a child this handler does not know, and what happens to that element is
                    // up to readChildren.
                    return true;
                }
            });
            // Added only after readChildren returns, so the event already holds every field its
            // element carried.
            events.add(event);
        }
        return events;
    }

    /**
     * Walks locations, then each location, then its lat and lng, with one nested handler per
     * level.
     */
    private static void readLocations(XmlPullParser parser, final NewsEvent event) throws IOException, XmlPullParserException {
        readChildren(parser, new ChildHandler() {
            public boolean onChild(String name, XmlPullParser p) throws IOException, XmlPullParserException {
                // Children other than location are reported back unread and add nothing.
                if (!name.equals("location")) return false;
                final BasicLocation location = new BasicLocation();
                readChildren(p, new ChildHandler() {
                    public boolean onChild(String field, XmlPullParser q) throws IOException, XmlPullParserException {
                        // A location with no lat or lng keeps that coordinate at the double
                        // default of 0.0.
                        if (field.equals("lat")) location.set_lat(toDouble(text(q)));
                        else if (field.equals("lng")) location.set_lng(toDouble(text(q)));
                        else return false;
                        return true;
                    }
                });
                // get_locations returns the event's live list, so adding to it stores the location
                // on the event.
                event.get_locations().add(location);
                return true;
            }
        });
    }

    /**
     * Wraps ParseException in XmlPullParserException, so a bad date surfaces through parse's
     * existing throws clause.
     */
    private static Date date(SimpleDateFormat format, String value) throws XmlPullParserException {
        try {
            return format.parse(value);
        } catch (ParseException e) {
            throw new XmlPullParserException("Bad date: " + value);
        }
    }
}
