/*
 * Base activity that the app's screens extend for shared header, footer and menu behaviour.
 * onCreate caches the MilanApp instance, which every other method here reads, and records an
 * analytics view when the launching intent names one. The header and footer buttons call
 * onClickHome and onClickMenu from XML. The options menu shows its optional entries according to
 * the app's loading flags and sends each entry to a list screen, a dialog, or the location
 * selector started for a result.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.GuideListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;

/**
 * Base of the app's screens: holds the application, handles the header home and footer menu
 * buttons, and builds the options menu that leads to the other screens.
 */
public class MainMenuActivity extends Activity {

    /**
     * This is the intent extra key a caller sets to the view name the new screen should record.
     */
    public static final String TRACKER_VIEW_NAME = "trackerViewName";
    // The same request code the screens check in onActivityResult for a new location.
    protected static final int RADIUS_SELECT = 1;

    /**
     * Set in onCreate, so subclasses must call super.onCreate before using it.
     */
    protected MilanApp milanapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the manifest's application class to be MilanApp or a subclass; otherwise
        // it throws ClassCastException.
        milanapp = (MilanApp) getApplication();

        // The screen that started this one names the view to record, if any.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(TRACKER_VIEW_NAME)) {
            EasyTracker.getTracker().trackView(extras.getString(TRACKER_VIEW_NAME));
        }
    }

    /**
     * Header home button (android:onClick): back to the home screen, closing the screens opened
     * above it.
     */
    public void onClickHome(View v) {
        Intent intent = new Intent(getApplicationContext(), milanapp.getHomeActivityClass());
        // When no home instance is in the task, a new one simply starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Footer menu button (android:onClick).
     */
    public void onClickMenu(View v) {
        // Opens the same menu that onCreateOptionsMenu builds.
        openOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.milan_lib_ui_main_menu, menu);
        // Optional screens appear only when the app loads their data.
        menu.findItem(R.id.menu_app_featured).setVisible(milanapp.getLoadingForFeatured());
        menu.findItem(R.id.menu_app_news_events).setVisible(milanapp.getLoadingForEvents());
        menu.findItem(R.id.menu_app_guide).setVisible(milanapp.getLoadingForGuide());
        menu.findItem(R.id.menu_app_locations_near).setVisible(milanapp.getLoadingForLocationsNear());
        menu.findItem(R.id.menu_app_offers_near).setVisible(milanapp.getLoadingOffersNear());
        // Returning true lets the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Stays null for unmatched items, which fall through to the superclass.
        Class<?> target = null;

        if (id == R.id.menu_app_radius_select) {
            Intent intent = new Intent(getApplicationContext(), milanapp.getLocationSelectClass());
            // The selector is started for RADIUS_SELECT so the screen's onActivityResult can pick
            // up the chosen location.
            startActivityForResult(intent, RADIUS_SELECT);
            return true;
        } else if (id == R.id.menu_app_edit_promo_code) {
            // The promo dialog opens over this screen and handles its own submission.
            new MilanPromoDialog(this).show();
            return true;
        } else if (id == R.id.menu_app_coupon_book) {
            target = FavoriteOffersListActivity.class;
        } else if (id == R.id.menu_app_offers_near) {
            target = OfferNearListActivity.class;
        } else if (id == R.id.menu_app_locations_near) {
            target = LocationsNearListActivity.class;
        } else if (id == R.id.menu_app_featured) {
            target = FeaturedOffersListActivity.class;
        } else if (id == R.id.menu_app_news_events) {
            target = OfferActivityListActivity.class;
        } else if (id == R.id.menu_app_guide) {
            target = GuideListActivity.class;
        }

        if (target != null) {
            // List screens open with no extras, so no TRACKER_VIEW_NAME is passed to them.
            startActivity(new Intent(getApplicationContext(), target));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
