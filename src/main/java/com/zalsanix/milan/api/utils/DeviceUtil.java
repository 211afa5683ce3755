/*
 * Reads the install's id from private preferences, making and storing one the first time it is
 * missing, so every later call returns that same string.
 */
package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id sent to the server (uid, phone_number, udid, device_token): a random UUID made on
 * first use and kept in preferences, so it stays the same for the life of the install.
 */
public class DeviceUtil {

    private static final String PREFS_NAME = "MilanDevice";
    private static final String KEY_UUID = "uuid";

    /**
     * Synchronized on the class so that two first calls cannot each make and store a different
     * UUID. commit writes before returning, so the id is already saved before any caller sends it.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }

        return uuid;
    }
}
