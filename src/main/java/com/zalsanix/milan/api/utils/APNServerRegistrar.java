/*
 * Sends the device's push registration id to the API server on a new background thread, using the
 * API URL and campaign id from UrlUtil and login details from the app's string resources. Only a
 * true result from ServerUtilities.register marks the device as registered on the server.
 */
package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.ServerUtilities;

/**
 * Registers the device's push registration id with the brand's API server.
 */
public class APNServerRegistrar {

    /**
     * Posts the registration on a background thread (the callers are on the UI thread) with the
     * API URL, login, password and campaign id from the resources. When the server accepts it,
     * the device is marked as registered on the server, so the splash does not repeat it.
     */
    public static void registerOnAPNServer(final Context context, final String regId) {
        // A plain thread with no handle, so a registration cannot be cancelled or awaited, and
        // nothing is posted back to the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The string resources are looked up by reflection through the package name at
                    // runtime, so this code needs no compile-time reference to one app's R class.
                    Class<?> rClass = Class.forName(context.getPackageName() + ".R$string");
                    String user = context.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
                    String pass = context.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));

                    if (ServerUtilities.register(context, regId, UrlUtil.getApiUrl(context),
                            user, pass, UrlUtil.getCampaignId(context))) {
                        // Skipped when register returns false, so the device stays unregistered on
                        // the server and a later call can try again.
                        GCMRegistrar.setRegisteredOnServer(context, true);
                    }
                } catch (ClassNotFoundException e) {
                    // The registration is skipped and only logged; nothing is reported to the
                    // caller.
                    Log.e("APNServerRegistrar", "No R$string class: " + e.getMessage());
                }
            }
        }).start();
    }
}
