/*
 * Builds request URLs for the server's XML brand API as plain strings, with one static method per
 * request shape. Every method asks the LocationLoader singleton for the current location and the
 * real location. It then appends a fixed path and a query string to a StringBuffer in a fixed
 * order: campaign id, device UUID, coordinates, then the parameters specific to that request. The
 * offer and store search methods also add the loader's radius, a unit chosen from the locale, and
 * paging values. The class holds no fields, so its only shared inputs are the loader and the
 * UrlUtil helpers, and the methods can be called in any order.
 */
package com.zalsanix.milan.api.utils;

import android.location.Location;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Adds only static URL builders. The inherited helpers are called through the UrlUtil name, so no
 * instance of this class is needed.
 */
public class UrlUtil_Extended
    extends UrlUtil
{
    /**
     * Builds the startup request URL. Unlike the search builders, it takes the host and campaign
     * id from getBaseApiUrl and getBaseCampaignId, sends the device's local time and zone, and
     * adds no radius, units or paging. locale, appver and redirectCode are appended as given,
     * without URL encoding, and StringBuffer writes a null String as the text null.
     */
    public static String composeInitializeUrl(MilanApp milanApp, String locale, String appver, String redirectCode)
    {
        // Both locations are read once, before any text is built, so the lat/lng and
        // user_lat/user_lng pairs both come from these two reads.
        LocationLoader loader = LocationLoader.getInstance(milanApp);
        Location currentLocation = loader.getCurrentLocation();
        // getRealLocation may return null, which the branch below handles. getCurrentLocation is
        // dereferenced directly, so it must return a location or this method throws
        // NullPointerException.
        Location gpsLocation = loader.getRealLocation();
        
        StringBuffer sb = new StringBuffer();
        sb.append(UrlUtil.getBaseApiUrl(milanApp));
        sb.append("/api/brand/init.xml");
        sb.append("?");
        sb.append("cid=");
        sb.append(UrlUtil.getBaseCampaignId(milanApp));
        sb.append("&localtime=");
        sb.append(UrlUtil.getCurrentDateTimeForServer());
        sb.append("&localzone=");
        sb.append(UrlUtil.getCurrentTimeZoneForServer());
        sb.append("&uid=");
        sb.append(DeviceUtil.getUUID(milanApp));
        sb.append("&lat=");
        // Doubles are written with Double.toString, so 45.4642 appears as 45.4642. A value below
        // 0.001 in magnitude, such as 0.0001, appears in exponent form as 1.0E-4.
        sb.append(currentLocation.getLatitude());
        sb.append("&lng=");
        sb.append(currentLocation.getLongitude());
        // user_lat and user_lng are sent in both branches. With a real fix they carry its
        // coordinates; without one they repeat the current location. For example, with current
        // 45.46, 9.19 and no real fix, the query holds
        // lat=45.46&lng=9.19&user_lat=45.46&user_lng=9.19.
        if (gpsLocation != null)
        {
            sb.append("&user_lat=");
            sb.append(gpsLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(gpsLocation.getLongitude());
        }
        else
        {
            sb.append("&user_lat=");
            sb.append(currentLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(currentLocation.getLongitude());
        }
        sb.append("&locale=");
        sb.append(locale);
        sb.append("&version=");
        sb.append(appver);
        // redirect_campaign_code is the last parameter, so the URL ends with the raw redirectCode
        // text.
        sb.append("&redirect_campaign_code=");
        sb.append(redirectCode);
        
        return sb.toString();
    }
    
    /**
     * Overloads differ only by argument order. A String placed before withOfferCategories is the
     * area, and a String placed after it is the keyword, so swapping them picks a different
     * overload.
     */
    public static String composeOffersNearUrl(MilanApp milanApp, String locale, int recordsOfPage, int nowPage, Boolean withOfferCategories)
    {
        // The five-argument form sends no keyword or area parameter. The other offer overloads
        // repeat this same prefix and then append those parameters after with_offer_categories.
        LocationLoader locationLoader = LocationLoader.getInstance(milanApp);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location gpsLocation = locationLoader.getRealLocation();
        
        StringBuffer sb = new StringBuffer();
        // The search builders use getApiUrl and getCampaignId rather than the base variants used
        // by composeInitializeUrl, so the two kinds of request take their host and campaign from
        // separate helpers.
        sb.append(UrlUtil.getApiUrl(milanApp));
        sb.append("/api/brand/offer_coupons/around.xml");
        sb.append("?");
        sb.append("cid=");
        sb.append(UrlUtil.getCampaignId(milanApp));
        sb.append("&uid=");
        sb.append(DeviceUtil.getUUID(milanApp));
        sb.append("&lat=");
        sb.append(currentLocation.getLatitude());
        sb.append("&lng=");
        sb.append(currentLocation.getLongitude());
        if (gpsLocation != null)
        {
            sb.append("&user_lat=");
            sb.append(gpsLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(gpsLocation.getLongitude());
        }
        else
        {
            sb.append("&user_lat=");
            sb.append(currentLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(currentLocation.getLongitude());
        }
        sb.append("&radius=");
        // The radius is sent exactly as the loader returns it. The units parameter that follows is
        // the only place where the locale affects distance.
        sb.append(locationLoader.getRadius());
        sb.append("&units=");
        // contentEquals compares the whole string, so only a locale of exactly en gives mi; en_US,
        // en-GB or EN all give km. A null locale throws NullPointerException here.
        sb.append(locale.contentEquals("en") ? "mi" : "km");
        sb.append("&locale=");
        sb.append(locale);
        // includedetails is fixed to true and is not a parameter of any overload.
        sb.append("&includedetails=true");
        sb.append("&per_page=");
        sb.append(recordsOfPage);
        sb.append("&page=");
        sb.append(nowPage);
        sb.append("&with_offer_categories=");
        // Unboxing a null withOfferCategories throws NullPointerException, so callers must pass TRUE
        // or FALSE.
        sb.append(withOfferCategories.booleanValue() ? "true" : "false");
        
        return sb.toString();
    }
    
    /**
     * Sends the same query as the five-argument form, followed by a keyword parameter.
     */
    public static String composeOffersNearUrl(MilanApp milanApp, String locale, int recordsOfPage, int nowPage, Boolean withOfferCategories, String keyword)
    {
        LocationLoader locationLoader = LocationLoader.getInstance(milanApp);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location gpsLocation = locationLoader.getRealLocation();
        
        StringBuffer sb = new StringBuffer();
        sb.append(UrlUtil.getApiUrl(milanApp));
        sb.append("/api/brand/offer_coupons/around.xml");
        sb.append("?");
        sb.append("cid=");
        sb.append(UrlUtil.getCampaignId(milanApp));
        sb.append("&uid=");
        sb.append(DeviceUtil.getUUID(milanApp));
        sb.append("&lat=");
        sb.append(currentLocation.getLatitude());
        sb.append("&lng=");
        sb.append(currentLocation.getLongitude());
        if (gpsLocation != null)
        {
            sb.append("&user_lat=");
            sb.append(gpsLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(gpsLocation.getLongitude());
        }
        else
        {
            sb.append("&user_lat=");
            sb.append(currentLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(currentLocation.getLongitude());
        }
        sb.append("&radius=");
        sb.append(locationLoader.getRadius());
        sb.append("&units=");
        sb.append(locale.contentEquals("en") ? "mi" : "km");
        sb.append("&locale=");
        sb.append(locale);
        sb.append("&includedetails=true");
        sb.append("&per_page=");
        sb.append(recordsOfPage);
        sb.append("&page=");
        sb.append(nowPage);
        sb.append("&with_offer_categories=");
        sb.append(withOfferCategories.booleanValue() ? "true" : "false");
        // The key is appended before the try, so even if encoding fails, the URL still ends with
        // an empty keyword= value.
        sb.append("&keyword=");
        try
        {
            // A null keyword sends an empty value. A non-null keyword is encoded, so "caffè latte"
            // becomes "caff%C3%A8+latte", with spaces as '+'.
            sb.append(keyword != null ? URLEncoder.encode(keyword, "UTF-8") : "");
        }
        catch (UnsupportedEncodingException e)
        {
            // The exception is only printed. The URL is still returned, without the keyword value.
            e.printStackTrace();
        }
        
        return sb.toString();
    }
    
    /**
     * Sends the same query as the five-argument offer search, followed by an area parameter.
     * Unlike keyword, area is not null-checked: URLEncoder.encode throws NullPointerException on a
     * null area, so callers must pass a string, which may be empty.
     */
    public static String composeOffersNearUrl(MilanApp milanApp, String locale, int recordsOfPage, int nowPage, String area, Boolean withOfferCategories)
    {
        LocationLoader locationLoader = LocationLoader.getInstance(milanApp);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location gpsLocation = locationLoader.getRealLocation();
        
        StringBuffer sb = new StringBuffer();
        sb.append(UrlUtil.getApiUrl(milanApp));
        sb.append("/api/brand/offer_coupons/around.xml");
        sb.append("?");
        sb.append("cid=");
        sb.append(UrlUtil.getCampaignId(milanApp));
        sb.append("&uid=");
        sb.append(DeviceUtil.getUUID(milanApp));
        sb.append("&lat=");
        sb.append(currentLocation.getLatitude());
        sb.append("&lng=");
        sb.append(currentLocation.getLongitude());
        if (gpsLocation != null)
        {
            sb.append("&user_lat=");
            sb.append(gpsLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(gpsLocation.getLongitude());
        }
        else
        {
            sb.append("&user_lat=");
            sb.append(currentLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(currentLocation.getLongitude());
        }
        sb.append("&radius=");
        sb.append(locationLoader.getRadius());
        sb.append("&units=");
        sb.append(locale.contentEquals("en") ? "mi" : "km");
        sb.append("&locale=");
        sb.append(locale);
        sb.append("&includedetails=true");
        sb.append("&per_page=");
        sb.append(recordsOfPage);
        sb.append("&page=");
        sb.append(nowPage);
        sb.append("&with_offer_categories=");
        sb.append(withOfferCategories.booleanValue() ? "true" : "false");
        try
        {
            // The key is appended inside the try, ahead of the encode call, so a failed encode
            // leaves area= with no value at the end of the URL.
            sb.append("&area=");
            sb.append(URLEncoder.encode(area, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        
        return sb.toString();
    }
    
    /**
     * Combines both filters. keyword is appended before area, so a call with keyword coffee and
     * area Brera ends with keyword=coffee&area=Brera. keyword may be null; area may not.
     */
    public static String composeOffersNearUrl(MilanApp milanApp, String locale, int recordsOfPage, int nowPage, String area, Boolean withOfferCategories, String keyword)
    {
        LocationLoader locationLoader = LocationLoader.getInstance(milanApp);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location gpsLocation = locationLoader.getRealLocation();
        
        StringBuffer sb = new StringBuffer();
        sb.append(UrlUtil.getApiUrl(milanApp));
        sb.append("/api/brand/offer_coupons/around.xml");
        sb.append("?");
        sb.append("cid=");
        sb.append(UrlUtil.getCampaignId(milanApp));
        sb.append("&uid=");
        sb.append(DeviceUtil.getUUID(milanApp));
        sb.append("&lat=");
        sb.append(currentLocation.getLatitude());
        sb.append("&lng=");
        sb.append(currentLocation.getLongitude());
        if (gpsLocation != null)
        {
            sb.append("&user_lat=");
            sb.append(gpsLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(gpsLocation.getLongitude());
        }
        else
        {
            sb.append("&user_lat=");
            sb.append(currentLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(currentLocation.getLongitude());
        }
        sb.append("&radius=");
        sb.append(locationLoader.getRadius());
        sb.append("&units=");
        sb.append(locale.contentEquals("en") ? "mi" : "km");
        sb.append("&locale=");
        sb.append(locale);
        sb.append("&includedetails=true");
        sb.append("&per_page=");
        sb.append(recordsOfPage);
        sb.append("&page=");
        sb.append(nowPage);
        sb.append("&with_offer_categories=");
        sb.append(withOfferCategories.booleanValue() ? "true" : "false");
        sb.append("&keyword=");
        try
        {
            sb.append(keyword != null ? URLEncoder.encode(keyword, "UTF-8") : "");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // The keyword and area steps each have their own try, so a failed keyword encoding does
        // not stop the area parameter from being appended.
        try
        {
            sb.append("&area=");
            sb.append(URLEncoder.encode(area, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        
        return sb.toString();
    }
    
    /**
     * Builds the store search URL. It sends the same parameters as the five-argument offer search,
     * including with_offer_categories, and differs only in the location_stores path.
     */
    public static String composeLocationsNearUrl(MilanApp milanApp, String locale, int recordsOfPage, int nowPage, Boolean withOfferCategories)
    {
        LocationLoader locationLoader = LocationLoader.getInstance(milanApp);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location gpsLocation = locationLoader.getRealLocation();
        
        StringBuffer sb = new StringBuffer();
        sb.append(UrlUtil.getApiUrl(milanApp));
        sb.append("/api/brand/location_stores/around.xml");
        sb.append("?");
        sb.append("cid=");
        sb.append(UrlUtil.getCampaignId(milanApp));
        sb.append("&uid=");
        sb.append(DeviceUtil.getUUID(milanApp));
        sb.append("&lat=");
        sb.append(currentLocation.getLatitude());
        sb.append("&lng=");
        sb.append(currentLocation.getLongitude());
        if (gpsLocation != null)
        {
            sb.append("&user_lat=");
            sb.append(gpsLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(gpsLocation.getLongitude());
        }
        else
        {
            sb.append("&user_lat=");
            sb.append(currentLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(currentLocation.getLongitude());
        }
        sb.append("&radius=");
        sb.append(locationLoader.getRadius());
        sb.append("&units=");
        sb.append(locale.contentEquals("en") ? "mi" : "km");
        sb.append("&locale=");
        sb.append(locale);
        sb.append("&includedetails=true");
        sb.append("&per_page=");
        sb.append(recordsOfPage);
        sb.append("&page=");
        sb.append(nowPage);
        sb.append("&with_offer_categories=");
        sb.append(withOfferCategories.booleanValue() ? "true" : "false");
        
        return sb.toString();
    }
    
    /**
     * Store search with an area filter. As in the offer area overload, area must be non-null, and
     * a failed encode leaves an empty area= at the end of the URL.
     */
    public static String composeLocationsNearUrl(MilanApp milanApp, String locale, int recordsOfPage, int nowPage, String area, Boolean withOfferCategories)
    {
        LocationLoader locationLoader = LocationLoader.getInstance(milanApp);
        Location currentLocation = locationLoader.getCurrentLocation();
        Location gpsLocation = locationLoader.getRealLocation();
        
        StringBuffer sb = new StringBuffer();
        sb.append(UrlUtil.getApiUrl(milanApp));
        sb.append("/api/brand/location_stores/around.xml");
        sb.append("?");
        sb.append("cid=");
        sb.append(UrlUtil.getCampaignId(milanApp));
        sb.append("&uid=");
        sb.append(DeviceUtil.getUUID(milanApp));
        sb.append("&lat=");
        sb.append(currentLocation.getLatitude());
        sb.append("&lng=");
        sb.append(currentLocation.getLongitude());
        if (gpsLocation != null)
        {
            sb.append("&user_lat=");
            sb.append(gpsLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(gpsLocation.getLongitude());
        }
        else
        {
            sb.append("&user_lat=");
            sb.append(currentLocation.getLatitude());
            sb.append("&user_lng=");
            sb.append(currentLocation.getLongitude());
        }
        sb.append("&radius=");
        sb.append(locationLoader.getRadius());
        sb.append("&units=");
        sb.append(locale.contentEquals("en") ? "mi" : "km");
        sb.append("&locale=");
        sb.append(locale);
        sb.append("&includedetails=true");
        sb.append("&per_page=");
        sb.append(recordsOfPage);
        sb.append("&page=");
        sb.append(nowPage);
        sb.append("&with_offer_categories=");
        sb.append(withOfferCategories.booleanValue() ? "true" : "false");
        try
        {
            sb.append("&area=");
            sb.append(URLEncoder.encode(area, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        
        return sb.toString();
    }
    
}
