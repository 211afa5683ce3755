// Stand-in for Tracker of the Google Analytics SDK v2 (analytics service), which no package
// registry serves: trackView writes the view name to the log instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    public void trackView(String viewName) {
        Log.i("Tracker", "view: " + viewName);
    }
}
