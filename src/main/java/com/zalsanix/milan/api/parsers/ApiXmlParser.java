/*
 * Base of the feed parsers. A subclass calls fetch, which GETs _url with basic authentication,
 * reads the whole body, closes the connection and returns a pull parser over the buffered bytes.
 * The static readers then walk that parser: nextStartTag finds the next element of a given name at
 * any depth, readChildren hands each direct child to a ChildHandler and skips the ones it
 * declines, and readOffer, readLoc and their list forms build pojos from the children they
 * recognise. Each reader starts on an element's start tag and returns on that element's end tag,
 * so readers can nest.
 */
package com.zalsanix.milan.api.parsers;

import android.util.Base64;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.OfferCategory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shared part of the API parsers: the request with basic authentication and the reading of the
 * elements several feeds share. Every feed names its elements after the pojo fields, e.g.
 * {@code <locations><location><id>3</id><name>..</name>..<offers><offer>..</offer></offers>
 * </location></locations>}.
 */
abstract class ApiXmlParser {

    /**
     * Applies to connecting and to each read, so a stalled server fails the load after at most 15
     * seconds per wait.
     */
    private static final int TIMEOUT_MS = 15000;

    protected final String _url;
    protected final String _userName;
    protected final String _password;

    protected ApiXmlParser(String url, String userName, String password) {
        _url = url;
        _userName = userName;
        _password = password;
    }

    /**
     * Opens the connection with the login sent up front in an Authorization header.
     */
    protected HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
        // Example: user "a" and password "b" send "Basic " followed by the Base64 of "a:b";
        // NO_WRAP keeps the value on one line, as a header value requires.
        String login = _userName + ":" + _password;
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(login.getBytes("UTF-8"), Base64.NO_WRAP));
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /**
     * GETs the URL and returns a parser over the answer. Any status outside 2xx (401 for a refused
     * login) throws an IOException naming it.
     */
    protected XmlPullParser fetch() throws IOException, XmlPullParserException {
        HttpURLConnection connection = openConnection();
        byte[] body;
        try {
            // getResponseCode sends the request; integer division gives the status class, so 204 /
            // 100 = 2 passes while 301 / 100 = 3 and 404 / 100 = 4 throw.
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + _url);
            }
            InputStream in = connection.getInputStream();
            try {
                // The whole answer is buffered, so the connection can be closed before parsing
                // begins and the returned parser no longer depends on the network.
                body = in.readAllBytes();
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, including the status error thrown above, so no connection is
            // left open.
            connection.disconnect();
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(body), "UTF-8");
        return parser;
    }

    /**
     * Moves to the next start tag named {@code name} anywhere below the current position; false at
     * the end of the document.
     */
    protected static boolean nextStartTag(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        int event;
        // Events are consumed as it goes: a miss leaves the parser at the end of the document, and
        // a hit leaves it on the matching start tag, ready for readChildren. Nested matches count
        // too, e.g. an offer inside location/offers.
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && name.equals(parser.getName())) return true;
        }
        return false;
    }

    /**
     * Skips the element the parser stands on, children included.
     */
    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Called with the parser on a start tag, so depth begins at 1; e.g. for <a><b/></a> it
        // goes from 1 to 2, 1 and 0 and stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG: depth++; break;
                case XmlPullParser.END_TAG: depth--; break;
                // A truncated document ends the skip instead of looping forever.
                case XmlPullParser.END_DOCUMENT: return;
            }
        }
    }

    /**
     * Calls back for every child element of the element the parser stands on; a handler that does
     * not consume a child returns false and the child is skipped.
     */
    protected interface ChildHandler {
        boolean onChild(String name, XmlPullParser parser) throws IOException, XmlPullParserException;
    }

    protected static void readChildren(XmlPullParser parser, ChildHandler handler) throws IOException, XmlPullParserException {
        int event;
        // The first END_TAG met at this level is the parent's own, because each child is either
        // consumed by the handler up to its end tag or skipped; a handler that consumes must
        // therefore leave the parser on the child's end tag.
        while ((event = parser.next()) != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
            // Text between children, such as indentation, is ignored.
            if (event != XmlPullParser.START_TAG) continue;
            if (!handler.onChild(parser.getName(), parser)) skip(parser);
        }
    }

    /** The text of a leaf element, trimmed. */
    protected static String text(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextText needs the parser on the start tag of an element holding only text and leaves it
        // on that element's end tag, as readChildren requires; a child element inside makes it
        // throw XmlPullParserException.
        return parser.nextText().trim();
    }

    protected static double toDouble(String value) {
        try {
            // Example: "45.46" gives 45.46, while "n/a" gives 0, so a bad coordinate reads as 0
            // instead of failing the whole feed.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Reads one {@code <offer>}; its {@code <offer_category>} only when offer categories are
     * included. Dates are yyyy-MM-dd, updated_at yyyy-MM-dd HH:mm:ss (Offer's own patterns).
     */
    protected static Offer readOffer(XmlPullParser parser, final boolean includeOfferCategories) throws IOException, XmlPullParserException {
        final Offer offer = new Offer();
        readChildren(parser, new ChildHandler() {
            public boolean onChild(String name, XmlPullParser p) throws IOException, XmlPullParserException {
                if (name.equals("offer_category")) {
                    // Declining makes readChildren skip the whole category subtree, so none of its
                    // fields are read.
                    if (!includeOfferCategories) return false;
                    offer.setOfferCategory(readOfferCategory(p));
                    return true;
                }
                // Each recognised field stores the trimmed text; unknown children fall through to
                // return false and are skipped, so extra feed elements do not break parsing.
                if (name.equals("id")) offer.setId(text(p));
                else if (name.equals("headline")) offer.setHeadline(text(p));
                else if (name.equals("subheading")) offer.setSubheading(text(p));
                else if (name.equals("details")) offer.setDetails(text(p));
                else if (name.equals("offercode")) offer.setOffercode(text(p));
                else if (name.equals("time_left")) offer.setTime_left(text(p));
                else if (name.equals("tz_value")) offer.setTz_value(text(p));
                else if (name.equals("timed")) offer.setTimed(text(p));
                else if (name.equals("active_start_date")) offer.setActive_start_date(text(p));
                else if (name.equals("active_end_date")) offer.setActive_end_date(text(p));
                else if (name.equals("imageurl")) offer.setImageurl(text(p));
                else if (name.equals("updated_at")) offer.setUpdated_at(text(p));
                else if (name.equals("videoUrl")) offer.setVideoUrl(text(p));
                else if (name.equals("location_id")) offer.setLocation_id(text(p));
                else if (name.equals("location_name")) offer.setLocation_name(text(p));
                else if (name.equals("location_lat")) offer.setLocation_lat(text(p));
                else if (name.equals("location_lng")) offer.setLocation_lng(text(p));
                else if (name.equals("location_click_price")) offer.setLocation_click_price(text(p));
                else if (name.equals("category_id")) offer.setCategory_id(text(p));
                else return false;
                return true;
            }
        });
        return offer;
    }

    private static OfferCategory readOfferCategory(XmlPullParser parser) throws IOException, XmlPullParserException {
        final OfferCategory category = new OfferCategory();
        readChildren(parser, new ChildHandler() {
            public boolean onChild(String name, XmlPullParser p) throws IOException, XmlPullParserException {
                // Integer.valueOf throws NumberFormatException on a non-numeric id, and that ends
                // the whole parse, unlike the lat and lng fields of a location.
                if (name.equals("category_id")) category.set_category_id(Integer.valueOf(text(p)));
                else if (name.equals("category_name")) category.set_category_name(text(p));
                else return false;
                return true;
            }
        });
        return category;
    }

    /**
     * Reads every {@code <offer>} below the current position to the end of the document.
     */
    protected static ArrayList<Offer> readOffers(XmlPullParser parser, boolean includeOfferCategories) throws IOException, XmlPullParserException {
        ArrayList<Offer> offers = new ArrayList<Offer>();
        // Because nextStartTag searches at any depth, offers are collected wherever they sit,
        // whatever wraps them.
        while (nextStartTag(parser, "offer")) {
            offers.add(readOffer(parser, includeOfferCategories));
        }
        return offers;
    }

    /**
     * Reads one {@code <location>} with its {@code <images><image>} and {@code <offers><offer>}.
     * Offers that carry no category of their own get {@code categoryId} when it is above zero.
     */
    protected static Loc readLoc(XmlPullParser parser, final boolean includeOfferCategories, int categoryId) throws IOException, XmlPullParserException {
        final Loc loc = new Loc();
        readChildren(parser, new ChildHandler() {
            public boolean onChild(String name, XmlPullParser p) throws IOException, XmlPullParserException {
                // Nested readChildren: each inner handler consumes one image or offer, and the
                // inner loop stops on </images> or </offers>, which then counts as this child's
                // end for the outer loop.
                if (name.equals("images")) {
                    readChildren(p, new ChildHandler() {
                        public boolean onChild(String child, XmlPullParser q) throws IOException, XmlPullParserException {
                            if (!child.equals("image")) return false;
                            loc.getImages().add(text(q));
                            return true;
                        }
                    });
                } else if (name.equals("offers")) {
                    readChildren(p, new ChildHandler() {
                        public boolean onChild(String child, XmlPullParser q) throws IOException, XmlPullParserException {
                            if (!child.equals("offer")) return false;
                            loc.getOffers().add(readOffer(q, includeOfferCategories));
                            return true;
                        }
                    });
                }
                else if (name.equals("id")) loc.setId(Integer.parseInt(text(p)));
                else if (name.equals("name")) loc.setName(text(p));
                else if (name.equals("address1")) loc.setAddress1(text(p));
                else if (name.equals("city")) loc.setCity(text(p));
                else if (name.equals("state")) loc.setState(text(p));
                else if (name.equals("zip")) loc.setZip(text(p));
                else if (name.equals("lat")) loc.setLat(toDouble(text(p)));
                else if (name.equals("lng")) loc.setLng(toDouble(text(p)));
                else if (name.equals("formatted_phone_number")) loc.setFormatted_phone_number(text(p));
                else if (name.equals("hours_of_operation")) loc.setHours_of_operation(text(p));
                else if (name.equals("payment_types")) loc.setPayment_types(text(p));
                else if (name.equals("url")) loc.setUrl(text(p));
                else if (name.equals("description")) loc.setDescription(text(p));
                else if (name.equals("videoUrl")) loc.setVideoUrl(text(p));
                else if (name.equals("photo")) loc.setPhoto(text(p));
                else if (name.equals("click_price")) loc.setClick_price(text(p));
                else return false;
                return true;
            }
        });
        // Applied after every child is read, so where <offers> sits among the other elements does
        // not matter. Example: categoryId 7 sets 7 on offers whose category id is 0 and leaves one
        // with 3 alone; 0 or below changes nothing.
        if (categoryId > 0) {
            for (Offer offer : loc.getOffers()) {
                if (offer.getCategory_id() == 0) offer.setCategory_id(categoryId);
            }
        }
        return loc;
    }

    /**
     * Reads every {@code <location>} below the current position to the end of the document.
     */
    protected static ArrayList<Loc> readLocs(XmlPullParser parser, boolean includeOfferCategories, int categoryId) throws IOException, XmlPullParserException {
        ArrayList<Loc> locs = new ArrayList<Loc>();
        // Each readLoc returns on its </location>, so the next search starts after it; a location
        // nested inside another is skipped as an unknown child there and is not listed on its own.
        while (nextStartTag(parser, "location")) {
            locs.add(readLoc(parser, includeOfferCategories, categoryId));
        }
        return locs;
    }
}
