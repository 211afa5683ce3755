// Stand-in for GCMRegistrar of Google's GCM client helper library (Google Cloud Messaging push
// service), which no package registry serves. It talks to no push service: it makes a
// registration id itself and keeps it in preferences. register also does what the app's GCM
// intent service would do on a registration (the app has none): it registers the id on the
// brand's server through APNServerRegistrar.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsanix.milan.api.utils.APNServerRegistrar;

import java.util.UUID;

/**
 * register and unregister take effect before they return; the library only asks GCM, and the
 * outcome arrives later through the app's intent service.
 */
public final class GCMRegistrar {

    private static final String PREFS_NAME = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every device can use the stand-in.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The stand-in needs no receiver, service or permission in the manifest.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * Makes and stores a new registration id, then registers it on the app's server.
     */
    public static void register(Context context, String... senderIds) {
        String regId = "standin-" + UUID.randomUUID().toString();
        prefs(context).edit().putString(KEY_REG_ID, regId).putBoolean(KEY_ON_SERVER, false).commit();
        APNServerRegistrar.registerOnAPNServer(context.getApplicationContext(), regId);
    }

    /**
     * Forgets the registration id; the device is no longer registered anywhere.
     */
    public static void unregister(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).putBoolean(KEY_ON_SERVER, false).commit();
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * The stored id, or "" when not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        // The flag never expires here, while the library reports false again once the flag's set
        // lifespan has passed.
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }
}
