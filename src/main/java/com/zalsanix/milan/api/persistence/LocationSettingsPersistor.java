/*
 * Stores and reads the user's location settings as static helpers over one private
 * SharedPreferences file. One group covers an area string and a flag saying whether it is used.
 * The other covers a fixed location: a has-fixed flag, an address and two coordinates. Every write
 * commits synchronously. The fixed-location fields are always written or cleared together, so the
 * flag and its data stay consistent.
 */
package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's location choice in one preferences file: the area (an address or postal code
 * sent to the server as area=), whether the loaders use it, and a fixed location (address and
 * coordinates) that StartupScreenActivity restores into the LocationLoader. The same file holds
 * the "HadSetLocation" flag that the location-choice screen writes.
 */
public class LocationSettingsPersistor {

    /**
     * Other screens open the same file through obtainSharedPreferences, so renaming it would lose
     * the saved settings and their keys.
     */
    private static final String PREFS_NAME = "MilanLocationSettings";
    private static final String KEY_AREA = "area";
    private static final String KEY_USE_AREA = "use_area";
    private static final String KEY_HAS_FIXED = "has_fixed_location";
    private static final String KEY_FIXED_ADDRESS = "fixed_address";
    private static final String KEY_FIXED_LAT = "fixed_lat";
    private static final String KEY_FIXED_LNG = "fixed_lng";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    public static SharedPreferences obtainSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored area, or null when none was saved.
     */
    public static String restoreArea(Context context) {
        return obtainSharedPreferences(context).getString(KEY_AREA, null);
    }

    public static void saveArea(Context context, String area) {
        obtainSharedPreferences(context).edit().putString(KEY_AREA, area).commit();
    }

    public static boolean shouldUseArea(Context context) {
        // False until shouldUseArea(context, true) has been saved.
        return obtainSharedPreferences(context).getBoolean(KEY_USE_AREA, false);
    }

    /**
     * Overload with the same name as the getter; this one writes the flag.
     */
    public static void shouldUseArea(Context context, boolean useArea) {
        obtainSharedPreferences(context).edit().putBoolean(KEY_USE_AREA, useArea).commit();
    }

    public static boolean hasFixedLocation(Context context) {
        return obtainSharedPreferences(context).getBoolean(KEY_HAS_FIXED, false);
    }

    public static String restoreAddress(Context context) {
        return obtainSharedPreferences(context).getString(KEY_FIXED_ADDRESS, null);
    }

    public static double restoreLatitude(Context context) {
        // SharedPreferences has no double type, so coordinates are stored as their raw long bits
        // and restored bit for bit. A missing key yields bits 0, which is 0.0.
        return Double.longBitsToDouble(obtainSharedPreferences(context).getLong(KEY_FIXED_LAT, 0));
    }

    public static double restoreLongitude(Context context) {
        return Double.longBitsToDouble(obtainSharedPreferences(context).getLong(KEY_FIXED_LNG, 0));
    }

    /**
     * Stores a fixed location; hasFixedLocation is true from then on.
     */
    public static void saveFixedLocation(Context context, String address, double lat, double lng) {
        // One editor writes the flag and all three values, so a reader never sees the flag without
        // the coordinates.
        obtainSharedPreferences(context).edit()
                .putBoolean(KEY_HAS_FIXED, true)
                .putString(KEY_FIXED_ADDRESS, address)
                .putLong(KEY_FIXED_LAT, Double.doubleToLongBits(lat))
                .putLong(KEY_FIXED_LNG, Double.doubleToLongBits(lng))
                .commit();
    }

    /**
     * Forgets the fixed location, for when the user goes back to the live location.
     */
    public static void clearFixedLocation(Context context) {
        // The flag is set to false rather than removed; hasFixedLocation then reads false either
        // way.
        obtainSharedPreferences(context).edit()
                .putBoolean(KEY_HAS_FIXED, false)
                .remove(KEY_FIXED_ADDRESS)
                .remove(KEY_FIXED_LAT)
                .remove(KEY_FIXED_LNG)
                .commit();
    }
}
