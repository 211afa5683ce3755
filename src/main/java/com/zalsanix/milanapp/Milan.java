/*
 * Customizes the MilanApp base at startup, handing it the activity classes for the home screen and
 * location selection.
 */
package com.zalsanix.milanapp;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;

public class Milan extends MilanApp {

    @Override
    public void onCreate() {
        // Base setup runs before the two setters below.
        super.onCreate();
        this.setHomeActivityClass(CategoryListActivity.class);
        this.setLocationSelectClass(RadiusSelectActivity.class);
    }
}
