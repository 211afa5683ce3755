/*
 * Static helpers shared by the tests. Each test takes the application from Robolectric, may start
 * the server on the fixed port, and ends with stop. stop must wait for the coupon-book load and
 * then for every AsyncTask before it drops the singletons, in that order. idle and waitFor move
 * the main looper forward, since work posted to it runs only when the test idles it.
 */
package com.zalsanix.milan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.PromoProvider;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import apiserver.ApiServer;

/** For tests: the app, the API server stand-in on its port, location fixes, waits and screen taps. */
public final class TestApp {

    /**
     * AssistantsTest expects the share URLs to be built on localhost at this port.
     */
    public static final int PORT = 18089;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TestApp() {
    }

    public static MilanApp app() {
        // The cast holds only when the test's configuration makes MilanApp the application.
        return (MilanApp) RuntimeEnvironment.getApplication();
    }

    public static ApiServer startServer() throws IOException {
        return ApiServer.start(PORT);
    }

    /**
     * Ends a test: waits for the coupon-book load and the other background loads, stops the server
     * (when there is one) and drops the singletons, so none is left holding this test's application
     * for the next test.
     */
    public static void stop(ApiServer server, MilanApp app) throws Exception {
        // The server is stopped only after both waits, so requests that are still running are
        // answered instead of failing during teardown.
        awaitFavorites();
        awaitLoads();
        // Tests that start no server pass null here.
        if (server != null) server.stop();
        reset(app);
    }

    /** Drops the app's singletons, the coupon book's manager and any promo in use. */
    public static void reset(MilanApp app) {
        app.deconstructInstances();
        FavoriteOffersListManager.destroyInstance();
        // Passing null for both values clears the current promo.
        PromoProvider.getInstance().set_promo(null, null);
    }

    /**
     * Waits (up to 10 s) until every AsyncTask handed to the executor has run: the app's loaders
     * fetch their managers and the LocationLoader through getInstance, so one still running after
     * a test's teardown would build a singleton of that test's application for the next test.
     */
    public static void awaitLoads() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 500 sleeps of 20 ms, about 10 s, and returns without an error. The task
        // counts are approximate, so this wait is best effort.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the coupon-book load under way (the one the app's start made, say) has ended: it
     * stores its list into whichever manager exists when it ends, so no manager may be replaced before.
     */
    public static void awaitFavorites() throws Exception {
        // getInstance with a null second argument creates a manager if none exists yet.
        waitFor(() -> !FavoriteOffersListManager.getInstance(app(), null).isLoadingFavoriteOffers());
    }

    /** The app's start loaded the coupon book as it was; a new manager loads the one the test saves. */
    public static void newFavorites() throws Exception {
        awaitFavorites();
        // Waiting first ensures the old load cannot store its list into the new manager.
        FavoriteOffersListManager.destroyInstance();
        FavoriteOffersListManager.getInstance(app(), null);
    }

    /** A location chosen by the user, at the given point. */
    public static void fixAt(double lat, double lng) {
        LocationLoader loader = LocationLoader.getInstance(app());
        // Any non-null name makes the fixed point the current location; LocationLoaderTest shows
        // that null returns to the device's own location.
        loader.setFixedLocation("fix");
        loader.setFixedLat(lat);
        loader.setFixedLng(lng);
    }

    /** A GPS fix of the device, as the LocationManager reports it. */
    public static void simulateFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the location to the registered listeners, and idle then runs any
        // callbacks they posted to the main looper.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** The location with the given id, as the server stand-in sends it. */
    public static Loc location(int id) throws Exception {
        MilanApp app = app();
        // Goes through the app's own parser and URL builder, with the login read from the app's
        // resources.
        return new LocationXmlParser(UrlUtil.composeLocationUrl(app, id, 0f, "en", false), app,
                app.getString(R.string.configurable_login_name), app.getString(R.string.configurable_login_password), false).parse(-1);
    }

    public static void idle() {
        // Runs everything queued on the main looper that is due now; it does not advance the clock
        // for delayed work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the state is reached (neither null nor false) and returns it. */
    public static <T> T waitFor(Callable<T> state) throws Exception {
        // Allows 750 rounds of 20 ms, about 15 s. The looper is idled before each check so that
        // main-thread callbacks can run.
        for (int i = 0; i < 750; i++) {
            idle();
            T value = state.call();
            // Boolean.FALSE counts as not yet reached, so a boolean condition works; any other
            // non-null value is returned as it is.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("state not reached within 15 s");
    }

    public static Intent nextStarted() {
        // Each call removes the intent it returns; it returns null once none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** A tap on the list's row at the given position: the intent it starts, if any. */
    public static Intent tap(ListView list, int position) {
        // The position counts the list's header views, the way ListView positions do.
        shadowOf(list).performItemClick(position);
        return nextStarted();
    }

    /** The rows below the list's headers. */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    public static String text(Activity activity, int id) {
        // Throws if the id is missing or does not name a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Home, then a tap on the options menu item: the intent it starts. */
    public static Intent homeMenu(int item) {
        // Builds a new home screen on each call, separate from any home a test already holds.
        CategoryListActivity home = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        shadowOf(home).clickMenuItem(item);
        return nextStarted();
    }
}
