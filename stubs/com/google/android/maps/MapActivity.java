// Stand-in for MapActivity of the Google Maps v1 add-on (maps service), which no package registry
// serves: the screen that hosts a MapView. It adds nothing to Activity but the question the add-on
// asks of every map screen.
package com.google.android.maps;

import android.app.Activity;

/**
 * MapView here works in any Activity; the add-on's MapView can only be created inside a
 * MapActivity.
 */
public abstract class MapActivity extends Activity {

    /**
     * Whether the map shows a route (the add-on's terms ask it of every map screen).
     */
    protected abstract boolean isRouteDisplayed();
}
