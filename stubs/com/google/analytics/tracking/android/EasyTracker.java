// Stand-in for EasyTracker of the Google Analytics SDK v2 (analytics service), which no package
// registry serves. It sends nothing: its Tracker only logs the views.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * No activityStart or activityStop here, unlike the SDK's EasyTracker, so only explicit trackView
 * calls are logged.
 */
public class EasyTracker {

    private static EasyTracker instance = null;
    private static final Tracker tracker = new Tracker();

    public static synchronized EasyTracker getInstance() {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /**
     * The stand-in sends nothing, so it needs no context.
     */
    public void setContext(Context context) {
    }

    public static Tracker getTracker() {
        return tracker;
    }
}
