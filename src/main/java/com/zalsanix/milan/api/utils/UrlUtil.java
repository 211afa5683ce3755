/*
 * Builds the request URLs the app sends to its brand API, plus the local date string, time zone ID
 * and base settings those requests use. All builders except composeMapDirectionsUrl start from
 * getApiUrl, which prefers a promo host from the PromoProvider singleton over the bundled release
 * URL; most then add the campaign id from getCampaignId, and many add the device id from
 * DeviceUtil. The location-aware builders read the LocationLoader singleton at call time and
 * append a map point (lat/lng) and a user point (user_lat/user_lng). They then add locale-derived
 * units, paging and, in the search overloads, a URL-encoded area. The class keeps no state of its
 * own, so each URL reflects the promo and location state at the moment it is built.
 */
package com.zalsanix.milan.api.utils;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.PromoProvider;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;

public class UrlUtil {
    /**
     * Tag for the Log.d lines that several builders write with their finished URL.
     */
    private static final String TAG = "UrlUtil";

    /**
     * Formats the device's local clock as a date, a literal T, then 24-hour time to the second.
     * The string carries no zone offset; getCurrentTimeZoneForServer gives the zone ID for the
     * same clock.
     */
    public static String getCurrentDateTimeForServer() {
        return DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", new Date()).toString();
    }

    /**
     * Returns the ID of the device's default time zone, a region name rather than a numeric
     * offset.
     */
    public static String getCurrentTimeZoneForServer() {
        return Time.getCurrentTimezone();
    }

    /**
     * Whether a picture link is whole (http or https); any other is a path on the API host.
     */
    public static boolean isAbsoluteUrl(String url) {
        return url.toLowerCase().matches(".*https?://.*");
    }

    /**
     * Chooses the host root for API requests. It uses the promo server host when a promo is active
     * and that host is not the empty string, and otherwise the string resource named
     * app_root_url_release. The result is joined directly to each builder's path, so whatever
     * trailing slash it has or lacks shows up in every URL.
     */
    public static String getApiUrl(Context context) {
        String url = null;

        try {
            // Both conditions are needed: an active promo whose host is empty falls through to the
            // bundled resource instead of yielding a URL with no host.
            if (PromoProvider.getInstance().hasPromo() && !PromoProvider.getInstance().get_server_host().contentEquals("")) {

                url = PromoProvider.getInstance().get_server_host();

            } else {

                // The R string class is found by reflection from the context's package name, and
                // the id is then looked up by name through ResourceUtils. This works only when
                // that package name matches the package the R class was generated in.
                url = context.getString(ResourceUtils.getResourceByName(Class.forName(context.getPackageName() + ".R$string"),
                        "app_root_url_release"));

            }
        } catch (ClassNotFoundException e) {
            // When the R class cannot be loaded, the trace is printed and url stays null. A
            // builder that appends it then gets the text "null" at the start of its URL, since
            // StringBuffer and StringBuilder append null that way.
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Does the same resource lookup as getApiUrl's fallback branch but ignores any promo. It
     * yields the bundled release root, or null when the R class is missing.
     */
    public static String getBaseApiUrl(Context context) {
        String url = null;

        try {
            url = context.getString(ResourceUtils.getResourceByName(Class.forName(context.getPackageName() + ".R$string"),
                    "app_root_url_release"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Mirrors getApiUrl. With no active promo, the id comes from the configurable_campaign_id
     * string resource; otherwise it comes from the promo.
     */
    public static String getCampaignId(Context context) {
        // "-1" is returned only when the R class cannot be loaded; a successful lookup in either
        // branch overwrites it.
        String id = "-1";

        try {
            if (!PromoProvider.getInstance().hasPromo()) {

                id = context.getString(ResourceUtils.getResourceByName
                        (Class.forName(context.getPackageName() + ".R$string"), "configurable_campaign_id"));

            } else {

                // The promo id is used as is; unlike the host in getApiUrl, it gets no emptiness
                // check, because hasPromo alone decides this branch.
                id = PromoProvider.getInstance().getId();

            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Returns the resource campaign id regardless of promo state, with the same "-1" result when
     * the R class is missing.
     */
    public static String getBaseCampaignId(Context context) {
        String id = "-1";
        try {
            id = context.getString(ResourceUtils.getResourceByName
                    (Class.forName(context.getPackageName() + ".R$string"), "configurable_campaign_id"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Builds the banner loadup request for one category and banner target. Unlike most builders,
     * its path is appended right after the host root without a leading slash. The parameters come
     * in a fixed order: cid, cat, uid, target, then the two coordinate pairs.
     */
    public static String composeBannerUrl(final MilanApp app, int currentCategory, String bannerTarget) {
        // LocationLoader is fetched from the app on each call. Both locations are read once here,
        // so the two coordinate pairs below come from the same pair of objects.
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        // The '?' ends the path, so the first pair, cid, has no leading '&' and every later pair
        // does.
        url.append("offer_banners/loadup.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&cat=");
        url.append(currentCategory);
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));
        url.append("&target=");
        // bannerTarget is appended as given, with no URL encoding.
        url.append(bannerTarget);

        // A latitude above NO_COORDINATE (-999) marks the current location as usable. Real
        // latitudes lie between -90 and 90, so any value at or below -999 cannot be a position,
        // and lat/lng are then taken from the real location instead. Every location-aware builder
        // below uses the same test.
        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            // Coordinates are written in Double's string form: 45.4642 stays 45.4642, while a
            // value below 0.001, such as 0.00001, appears as 1.0E-5.
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        // The user point prefers the real location and falls back to the current one only when
        // there is no real location, the reverse of the lat/lng preference above. Example: a
        // current latitude of 45.46 and a real latitude of 41.9 give lat=45.46 and user_lat=41.9.
        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        // The debug line includes the device uid and both coordinate pairs.
        Log.d(TAG, "@ composeBannerUrl " + url.toString());

        return url.toString();
    }

    /**
     * Requests the offer banner list near the map point, with radius and distance units. The
     * search overload below sends an area instead of radius and units.
     */
    public static String composeOfferBannersUrl(final MilanApp app, String locale) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        // StringBuilder and StringBuffer are both used across these builders. Each buffer is local
        // to its call, so either behaves the same here.
        StringBuilder url = new StringBuilder("");

        url.append(getApiUrl(app));
        url.append("/api/brand/offer_banners.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        // Uses the same user-point rule as composeBannerUrl: the real location first, and the
        // current one only when real is null.
        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        // locale is appended raw. Units are "mi" only when locale is exactly "en", so "en_US" or
        // "EN" give "km". A null locale is written as "null" and then throws NullPointerException
        // at contentEquals.
        url.append("&locale=");
        url.append(locale);
        url.append("&radius=");
        url.append(locationLoader.getRadius());
        url.append("&units=");
        url.append(locale.contentEquals("en") ? "mi" : "km");

        return url.toString();
    }

    /**
     * Same endpoint with a free-text area. It sends no radius and no units, so the server gets
     * only cid, uid, both coordinate pairs, locale and area.
     */
    public static String composeOfferBannersUrl(final MilanApp app, String locale, String search) {

        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        StringBuilder url = new StringBuilder("");

        url.append(getApiUrl(app));
        url.append("/api/brand/offer_banners.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {

            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());

        } else {

            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());

        }

        if (realLocation != null) {

            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());

        } else {

            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());

        }

        url.append("&locale=");
        url.append(locale);

        // "&area=" is appended before encoding. URLEncoder turns "main st" into "main+st" and "&"
        // into "%26", so the area cannot break the query into extra pairs. A null search throws
        // NullPointerException from encode, which this catch does not handle.
        try {
            url.append("&area=");
            url.append(URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url.toString();

    }

    /**
     * Requests offer slides near the map point. Radius is read up front with the two locations and
     * appended after the coordinates.
     */
    public static String composeOfferSlidesUrl(final MilanApp app, String locale) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        int radius = locationLoader.getRadius();

        StringBuilder url = new StringBuilder("");

        url.append(getApiUrl(app));
        url.append("/api/brand/offer_slides.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        // In this endpoint's query, radius sits between the coordinates and locale.
        url.append("&radius=");
        url.append(radius);

        url.append("&locale=");
        url.append(locale);
        url.append("&units=");
        url.append(locale.contentEquals("en") ? "mi" : "km");

        return url.toString();
    }

    /**
     * Slides search. Here locale follows uid directly, ahead of the coordinates, and, as in the
     * other search overloads, radius and units are left out.
     */
    public static String composeOfferSlidesUrl(final MilanApp app, String locale, String search) {

        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        StringBuilder url = new StringBuilder("");

        url.append(getApiUrl(app));
        url.append("/api/brand/offer_slides.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));
        url.append("&locale=");
        url.append(locale);

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {

            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());

        } else {

            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());

        }

        if (realLocation != null) {

            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());

        } else {

            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());

        }

        try {
            url.append("&area=");
            url.append(URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url.toString();

    }

    /**
     * Requests paged location guides near the map point. currentPage is sent as given, with no
     * range check, and per_page is fixed at 10.
     */
    public static String composeLocationGuidesUrl(final MilanApp app, String locale, int currentPage) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        int radius = locationLoader.getRadius();

        StringBuilder url = new StringBuilder("");

        url.append(getApiUrl(app));
        url.append("/api/brand/location_guides.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        url.append("&radius=");
        url.append(radius);

        url.append("&locale=");
        url.append(locale);
        url.append("&units=");
        url.append(locale.contentEquals("en") ? "mi" : "km");

        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        // Because per_page never changes, currentPage alone moves through the results.
        url.append(10);

        return url.toString();
    }

    /**
     * Guide search. It adds page and per_page as the plain version does, but no radius or units,
     * and the encoded area comes last.
     */
    public static String composeLocationGuidesUrl(final MilanApp app, String locale, int currentPage, String search) {

        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        StringBuilder url = new StringBuilder("");

        url.append(getApiUrl(app));
        url.append("/api/brand/location_guides.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {

            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());

        } else {

            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());

        }

        if (realLocation != null) {

            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());

        } else {

            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());

        }

        url.append("&locale=");
        url.append(locale);
        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        url.append(10);

        try {
            url.append("&area=");
            url.append(URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url.toString();
    }

    /**
     * News and events come from the offer_activities endpoint. The query layout matches the plain
     * composeOfferSlidesUrl: cid, uid, both coordinate pairs, radius, locale, units.
     */
    public static String composeNewsEventsUrl(final MilanApp app, String locale) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        int radius = locationLoader.getRadius();

        StringBuilder url = new StringBuilder("");

        url.append(getApiUrl(app));
        url.append("/api/brand/offer_activities.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        url.append("&radius=");
        url.append(radius);

        url.append("&locale=");
        url.append(locale);
        url.append("&units=");
        url.append(locale.contentEquals("en") ? "mi" : "km");

        return url.toString();
    }

    /**
     * News search: the coordinates, then locale and the encoded area, with no radius or units.
     */
    public static String composeNewsEventsUrl(final MilanApp app, String locale, String search) {

        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        StringBuilder url = new StringBuilder("");

        url.append(getApiUrl(app));
        url.append("/api/brand/offer_activities.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {

            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());

        } else {

            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());

        }

        if (realLocation != null) {

            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());

        } else {

            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());

        }

        url.append("&locale=");
        url.append(locale);

        try {
            url.append("&area=");
            url.append(URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url.toString();

    }

    /**
     * Requests the category list near the map point. Unlike the other list builders, it sends no
     * uid, and it puts radius, locale and units before the coordinates.
     */
    public static String composeCategoriesUrl(final MilanApp app, String locale) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        int radius = locationLoader.getRadius();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/api/brand/categories.xml?cid=");
        url.append(getCampaignId(app));
        url.append("&radius=");
        url.append(radius);
        url.append("&locale=");
        url.append(locale);
        url.append("&units=");
        // Units are decided before the coordinates here; the "en" test behaves as it does
        // elsewhere.
        url.append(locale.contentEquals("en") ? "mi" : "km");

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        // The search overload logs under this same label, so log lines from the two cannot be told
        // apart by text.
        Log.d(TAG, "@ composeCategoriesUrl " + url.toString());

        return url.toString();
    }

    /**
     * Category search: cid, locale, both coordinate pairs, then the encoded area. Again there is
     * no uid, and no radius or units.
     */
    public static String composeCategoriesUrl(final MilanApp app, String locale, String search) {

        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/api/brand/categories.xml?cid=");
        url.append(getCampaignId(app));

        url.append("&locale=");
        url.append(locale);

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {

            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());

        } else {

            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());

        }

        if (realLocation != null) {

            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());

        } else {

            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());

        }

        try {
            url.append("&area=");
            url.append(URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "@ composeCategoriesUrl " + url.toString());

        return url.toString();

    }

    /**
     * Requests paged time-limited deals with cat fixed at 1, includedetails at false and 20 items
     * per page. Unlike most builders, it handles a null locale: the locale pair is left out and
     * units fall back to "km".
     */
    public static String composeTimeLimitedDealsUrl(final MilanApp app, String locale, int currentPage) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        int radius = locationLoader.getRadius();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        // The path already ends in "?cat=", so the fixed 1 becomes the first query pair.
        url.append("/api/brand/offer_coupons/time_limited.xml?cat=");
        url.append(1);
        url.append("&cid=");
        url.append(getCampaignId(app));
        url.append("&radius=");
        url.append(radius);
        url.append("&includedetails=");
        url.append("false");
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        // The null check skips the locale pair entirely rather than sending an empty or "null"
        // value.
        if (locale != null) {
            url.append("&locale=");
            url.append(locale);
        }

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        url.append("&units=");
        // The null test comes first, so a null locale yields "km" instead of throwing; "en" gives
        // "mi".
        url.append(locale != null && locale.contentEquals("en") ? "mi" : "km");

        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        // Twenty per page here, double the 10 fixed in the offer, guide, store and buzz lists.
        url.append(20);

        Log.d(TAG, "@ composeTimeLimitedDealsUrl " + url.toString());

        return url.toString();
    }

    /**
     * Time-limited search. It keeps the fixed cat, includedetails and 20-per-page paging, the
     * optional locale pair and an encoded area, but sends no radius and no units.
     */
    public static String composeTimeLimitedDealsUrl(final MilanApp app, String locale, int currentPage, String search) {

        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/api/brand/offer_coupons/time_limited.xml?cat=");
        url.append(1);
        url.append("&cid=");
        url.append(getCampaignId(app));
        url.append("&includedetails=");
        url.append("false");
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        if (locale != null) {

            url.append("&locale=");
            url.append(locale);

        }

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {

            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());

        } else {

            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());

        }

        if (realLocation != null) {

            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());

        } else {

            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());

        }

        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        url.append(20);

        try {
            url.append("&area=");
            url.append(URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "@ composeTimeLimitedDealsUrl " + url.toString());

        return url.toString();
    }

    /**
     * Requests paged offer coupons with cat fixed at 0, includedetails true and 10 per page. A
     * null locale is written as the text "null" and then throws when units are computed.
     */
    public static String composeOffersUrl(final MilanApp app, String locale, int currentPage) {

        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        int radius = locationLoader.getRadius();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        // The fixed 0 follows "?cat=" directly, making it the first query pair.
        url.append("/api/brand/offer_coupons.xml?cat=");
        url.append(0);
        url.append("&cid=");
        url.append(getCampaignId(app));
        url.append("&radius=");
        url.append(radius);
        url.append("&includedetails=");
        url.append("true");
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));
        url.append("&locale=");
        url.append(locale);

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        url.append("&units=");
        url.append(locale.contentEquals("en") ? "mi" : "km");

        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        url.append(10);

        Log.d(TAG, "@ composeOffersUrl " + url.toString());

        return url.toString();

    }

    /**
     * Offer search: the same list without radius or units, with the encoded area after the paging
     * pair.
     */
    public static String composeOffersUrl(final MilanApp app, String locale, int currentPage, String search) {

        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/api/brand/offer_coupons.xml?cat=");
        url.append(0);
        url.append("&cid=");
        url.append(getCampaignId(app));
        url.append("&includedetails=");
        url.append("true");
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));
        url.append("&locale=");
        url.append(locale);

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        url.append(10);

        try {
            url.append("&area=");
            url.append(URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "@ composeOffersUrl " + url.toString());

        return url.toString();

    }

    /**
     * Requests one offer by id under a path appended without a leading slash. nodetails=false is
     * sent here where the list builders use includedetails.
     */
    public static String composeOfferUrl(final MilanApp app, Offer offer, String locale, Boolean forceOfferCategories) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("api/brand/offer_coupons/");
        // The offer's id fills the path segment; a null offer throws NullPointerException here.
        url.append(offer.getId());
        url.append(".xml?");
        url.append("&cid=");
        url.append(getCampaignId(app));
        url.append("&cat=");
        // cat comes from the offer itself, so one builder serves offers from any category.
        url.append(offer.getCategory_id());
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));
        url.append("&nodetails=");
        url.append("false");
        url.append("&locale=");
        url.append(locale);

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        // forceOfferCategories is a Boolean, so the ternary unboxes it. A null value throws
        // NullPointerException, while true and false map to the literal words. The same holds in
        // every builder below that takes this flag.
        url.append("&with_offer_categories=");
        url.append(forceOfferCategories ? "true" : "false");

        Log.d(TAG, "@ composeOfferUrl " + url.toString());

        return url.toString();
    }

    /**
     * Requests one store by locationId, with cat fixed at 0, includedetails true, timed=1, radius,
     * the click price and distance units.
     */
    public static String composeLocationUrl(final MilanApp app, int locationId, float clickPrice, String locale, Boolean forceOfferCategories) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        int radius = locationLoader.getRadius();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/api/brand/location_stores/");
        url.append(locationId);
        url.append(".xml?");
        url.append("cat=");
        url.append(0);
        url.append("&cid=");
        url.append(getCampaignId(app));
        url.append("&includedetails=");
        url.append("true");
        url.append("&radius=");
        url.append(radius);
        url.append("&price=");
        // clickPrice is a float written in Float's string form, so 0.5f appears as price=0.5 and
        // 2f as price=2.0.
        url.append(clickPrice);
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));
        url.append("&timed=");
        url.append(1);
        url.append("&units=");
        url.append(locale.contentEquals("en") ? "mi" : "km");

        url.append("&locale=");
        url.append(locale);

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        url.append("&with_offer_categories=");
        url.append(forceOfferCategories ? "true" : "false");

        Log.d(TAG, "@ composeLocationUrl " + url.toString());
        return url.toString();
    }

    /**
     * Requests a paged store list for a category, with 10 per page. It sends includedetails as
     * "1", while its search overload sends "true". Its debug label reads composeLocationUrl, the
     * same text as the single-store builder.
     */
    public static String composeLocationsUrl(final MilanApp app, int currentCategory, int currentPage, String locale, Boolean forceOfferCategories) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        int radius = locationLoader.getRadius();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/api/brand/location_stores.xml?");
        url.append("cat=");
        url.append(currentCategory);
        url.append("&cid=");
        url.append(getCampaignId(app));
        url.append("&radius=");
        url.append(radius);
        url.append("&includedetails=");
        url.append("1");
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        url.append("&units=");
        url.append(locale.contentEquals("en") ? "mi" : "km");

        url.append("&locale=");
        url.append(locale);

        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        url.append(10);

        url.append("&with_offer_categories=");
        url.append(forceOfferCategories ? "true" : "false");

        Log.d(TAG, "@ composeLocationUrl " + url.toString());
        return url.toString();
    }

    /**
     * Store search. locale comes before the coordinates, radius and units are dropped, and
     * with_offer_categories precedes the encoded area, which is the last pair.
     */
    public static String composeLocationsUrl(final MilanApp app, int currentCategory, int currentPage, String locale, String search, Boolean forceOfferCategories) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/api/brand/location_stores.xml?");
        url.append("cat=");
        url.append(currentCategory);
        url.append("&cid=");
        url.append(getCampaignId(app));
        url.append("&includedetails=");
        url.append("true");
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));
        url.append("&locale=");
        url.append(locale);

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        url.append(10);

        url.append("&with_offer_categories=");
        url.append(forceOfferCategories ? "true" : "false");

        try {
            url.append("&area=");
            url.append(URLEncoder.encode(search, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "@ composeLocationUrl " + url.toString());

        return url.toString();
    }

    /**
     * Requests local buzz stores matching a keyword, with cat fixed at 3, includedetails true and
     * 10 per page. The keyword is appended as given, with no encoding, unlike the area values in
     * the search overloads.
     */
    public static String composeLocalBuzzUrl(final MilanApp app, String keyword, int currentPage, String locale, Boolean forceOfferCategories) {
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();
        int radius = locationLoader.getRadius();

        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/api/brand/location_stores/local_buzz.xml?");
        url.append("cid=");
        url.append(getCampaignId(app));
        url.append("&radius=");
        url.append(radius);
        url.append("&keyword=");
        url.append(keyword);
        url.append("&cat=");
        url.append(3);
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));
        url.append("&includedetails=");
        url.append("true");

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }

        url.append("&units=");
        // Here locale feeds only this units choice; no locale pair is appended in this builder.
        url.append(locale.contentEquals("en") ? "mi" : "km");

        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        url.append(10);

        url.append("&with_offer_categories=");
        url.append(forceOfferCategories ? "true" : "false");

        Log.d(TAG, "@ composeLocalBuzzUrl " + url.toString());

        return url.toString();
    }

    /**
     * Requests favorite offers by a list of ids. The ids are joined with underscores: {4, 9, 12}
     * gives ids=4_9_12, one id gives ids=4, and an empty array leaves ids= with no value. Each
     * element is written in its string form, so a null element becomes the text "null".
     */
    public static String composeFavoriteOffersUrl(final MilanApp app, Object favIds[], String locale, int currentPage, int perPage, Boolean forceOfferCategories) {
        StringBuffer url = new StringBuffer();
        LocationLoader locationLoader = LocationLoader.getInstance(app);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location realLocation = locationLoader.getRealLocation();

        url.append(getApiUrl(app));
        url.append("/api/brand/offer_coupons/favorites.xml?ids=");
        // Only the last element skips the separator, so the list never ends in an underscore.
        for (int i = 0; i < favIds.length; i++) {
            if (i == favIds.length - 1) {
                url.append(favIds[i]);
            } else {
                url.append(favIds[i] + "_");
            }
        }

        if (currentLocation.getLatitude() > LocationLoader.NO_COORDINATE) {
            url.append("&lat=");
            url.append(currentLocation.getLatitude());
            url.append("&lng=");
            url.append(currentLocation.getLongitude());
        } else {
            url.append("&lat=");
            url.append(realLocation.getLatitude());
            url.append("&lng=");
            url.append(realLocation.getLongitude());
        }

        if (realLocation != null) {
            url.append("&user_lat=");
            url.append(realLocation.getLatitude());
            url.append("&user_lng=");
            url.append(realLocation.getLongitude());
        } else {
            url.append("&user_lat=");
            url.append(currentLocation.getLatitude());
            url.append("&user_lng=");
            url.append(currentLocation.getLongitude());
        }
        // Here uid, cid and locale follow the coordinates, the reverse of the order in the other
        // list builders.
        url.append("&uid=");
        url.append(DeviceUtil.getUUID(app));
        url.append("&cid=");
        url.append(getCampaignId(app));
        url.append("&locale=");
        url.append(locale);
        url.append("&page=");
        url.append(currentPage);
        url.append("&per_page=");
        // perPage is sent as the caller gives it, with no range check, unlike the fixed sizes used
        // elsewhere.
        url.append(perPage);

        url.append("&with_offer_categories=");
        url.append(forceOfferCategories ? "true" : "false");

        return url.toString();
    }

    /**
     * Builds the ratings endpoint: the host root plus a fixed path, with no query string. The
     * Application is used only as the Context for getApiUrl.
     */
    public static String composeOfferRatingsUrl(final Application app) {
        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/ratings.xml");

        return url.toString();
    }

    /**
     * Builds the feedback endpoint the same way as the ratings one: the host root plus a fixed
     * path, with no parameters.
     */
    public static String composeFeedbackUrl(final Application app) {
        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/feedbacks.xml");

        return url.toString();
    }

    /**
     * Builds the offer shares endpoint with no query; composeOfferShareRegistrationUrl below uses
     * the same path with a locale.
     */
    public static String composeOfferSharesUrl(final Application app) {
        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/offer_shares.xml");

        return url.toString();
    }

    /**
     * Uses the same offer_shares path with only a locale pair; no campaign id, device id or
     * coordinates are added.
     */
    public static String composeOfferShareRegistrationUrl(final Application app, String locale) {
        StringBuffer url = new StringBuffer();

        url.append(getApiUrl(app));
        url.append("/offer_shares.xml?");
        url.append("locale=");
        url.append(locale);

        return url.toString();
    }

    /**
     * Builds a maps.google.com directions link from the real location to the given destination and
     * returns it as a Uri. It ignores the current map location and the API host entirely.
     */
    public static Uri composeMapDirectionsUrl(MilanApp app, double destinationLatitude, double destinationLongitude) throws URISyntaxException {
        Location realLocation = LocationLoader.getInstance(app).getRealLocation();
        // Only the real location is used. If it is null, this line throws NullPointerException
        // before any URL is built.
        double latitude = realLocation.getLatitude();
        double longitude = realLocation.getLongitude();

        StringBuffer url = new StringBuffer();

        url.append("http://maps.google.com/maps?");
        url.append("saddr=");
        url.append(latitude);
        // saddr and daddr each take a latitude,longitude pair joined by a bare comma, in the same
        // Double string form as the API builders.
        url.append(',');
        url.append(longitude);
        url.append("&daddr=");
        url.append(destinationLatitude);
        url.append(',');
        url.append(destinationLongitude);

        Log.d(TAG, "@ composeMapDirectionsUrl: " + url.toString());

        // Uri.parse does not validate its input, so the string is wrapped as it stands.
        return Uri.parse(url.toString());
    }

}
