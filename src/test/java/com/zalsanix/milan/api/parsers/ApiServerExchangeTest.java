/*
 * Runs the app's own request code against the server, then checks either the bodies the server
 * recorded under a path or what the callbacks received. setUp sets a location chosen by the user,
 * so requests that carry coordinates have a point without GPS. Every request runs in the
 * background, so each test waits with waitFor before it checks anything. tearDown waits for the
 * remaining loads and resets the singletons.
 */
package com.zalsanix.milan.api.parsers;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.R;
import com.zalsanix.milan.TestApp;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LocationsNearListManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.APNServerRegistrar;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import apiserver.ApiServer;

/**
 * Posts and failures between the app's own code and the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MilanApp.class)
public class ApiServerExchangeTest {

    private final MilanApp app = app();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Supplies the point that the offer click later sends as lat and lng.
        fixAt(45.4642, 9.19);
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void offerClickReachesTheServerWithItsXml() throws Exception {
        Offer offer = new Offer();
        offer.setId(5);
        offer.setLocation_id(3);
        offer.setCategory_id(2);

        // A device whose locale writes a decimal comma.
        Locale deviceLocale = Locale.getDefault();
        // The Italian locale writes decimal commas, so the body proves the coordinates are
        // formatted with a period whatever the device's locale is.
        Locale.setDefault(Locale.ITALY);
        try {
            new TrackUtil().trackOfferClick(UrlUtil.getApiUrl(app), app.getString(R.string.configurable_login_name),
                    app.getString(R.string.configurable_login_password), offer, UrlUtil.getCampaignId(app), app);
            waitFor(() -> !server.posted("offer_clicks.xml").isEmpty());
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even if the wait
            // fails.
            Locale.setDefault(deviceLocale);
        }
        String xml = server.posted("offer_clicks.xml").get(0);
        assertTrue(xml, xml.startsWith("<offer_click>"));
        assertTrue(xml, xml.contains("<offer_id>5</offer_id>"));
        assertTrue(xml, xml.contains("<location_id>3</location_id>"));
        assertTrue(xml, xml.contains("<campaign_id>7</campaign_id>"));
        // Six decimal places: 45.4642 is written as 45.464200.
        assertTrue(xml, xml.contains("<lat>45.464200</lat><lng>9.190000</lng>"));
    }

    @Test
    public void offerViewsListEveryIdOnceEvenWhenTheOffersTextsShareAHash() throws Exception {
        ArrayList<Offer> offers = new ArrayList<Offer>();
        // "Aa" and "BB" have the same String hashCode, 65*31+97 = 66*31+66 = 2112, so hash-based
        // handling of the headlines cannot tell these offers apart.
        for (String headline : new String[] {"Aa", "BB"}) {
            Offer offer = new Offer();
            offer.setId(offers.size() + 1);
            offer.setHeadline(headline);
            offers.add(offer);
        }
        // equals must return false for null rather than throw.
        assertFalse(offers.get(0).equals(null));

        new TrackUtil().recordOffersViewed(UrlUtil.getApiUrl(app), app.getString(R.string.configurable_login_name),
                app.getString(R.string.configurable_login_password), offers, "1", UrlUtil.getCampaignId(app), app);

        waitFor(() -> !server.posted("offer_views/bulk_create.xml").isEmpty());
        String xml = server.posted("offer_views/bulk_create.xml").get(0);
        // Each id appears once, joined by a comma.
        assertTrue(xml, xml.contains("<offer_ids>1,2</offer_ids>"));
    }

    @Test
    public void deviceRegistrationReachesTheServerAndMarksTheDevice() throws Exception {
        APNServerRegistrar.registerOnAPNServer(app, "reg-42");

        // Waits for the app to record that the device is registered on the server; exactly one
        // body must have been posted by then.
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
        List<String> bodies = server.posted("devices/register.xml");
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("<notification_token>reg-42</notification_token>"));
        assertTrue(bodies.get(0), bodies.get(0).contains("<receive_alerts>1</receive_alerts>"));
    }

    @Test
    public void refusedLoginReportsEachErrorOnTheMainThreadThenCompletes() throws Exception {
        // Lets the start-up coupon-book load finish and creates a fresh manager before the server
        // is replaced.
        TestApp.newFavorites();
        server.stop();
        // The restarted server expects a password the app does not send, so every request is
        // refused with HTTP 401.
        server = ApiServer.start(TestApp.PORT, "milan", "another-secret");
        ArrayList<NewsEvent> held = new ArrayList<NewsEvent>();
        // After the failed load the manager must still hold this same list object, so a failure
        // does not replace it.
        NewsEventsListManager.getInstance().setNewsEventsList(held);
        final List<String> progress = new ArrayList<String>();
        Listener listener = new Listener(progress);

        // Five loads share one listener, and each ends with one progress text and one
        // onPostExecute call.
        MilanTaskRunnerManager.getInstance(app).startloadingNewsEvents(listener);
        MilanTaskRunnerManager.getInstance(app).startloadingGuideLocations(listener, 0);
        LocationsNearListManager.getInstance(app).startLoadingLocationsNear(listener, 10);
        OffersNearListManager.getInstance(app).startLoadingOffersNear(listener, 10);
        FavoriteOffersListManager.getInstance(app, null).setLoadingListener(listener);
        FavoriteOffersListManager.getInstance(app, null).startLoadingFavoriteOffers(new Object[] {"3"}, 1, 1);

        // All five loads have completed once done reaches 5.
        waitFor(() -> listener.done == 5);
        assertEquals(progress.toString(), 5, progress.size());
        // The "main: " prefix shows that every error was reported on the main looper.
        for (String error : progress) assertTrue(error, error.matches("main: Error Loading .*: HTTP 401.*"));
        assertSame(held, NewsEventsListManager.getInstance().getNewsEventsList());
    }

    @Test
    public void unreachableServerGivesTheLocationsListenerNoList() throws Exception {
        server.stop();
        // Set to null so that tearDown's stop skips the server.
        server = null;
        Category category = new Category();
        category.setId(1);
        final List<Object> results = new ArrayList<Object>();

        MilanTaskRunnerManager.getInstance(app).startLoadLocationsList(new MilanTaskRunnerManager.LoadingLocationsListener() {
            public void onPreExecute() {
            }

            public void onPostExecute(ArrayList<Loc> locations) {
                // String.valueOf turns a null list into "null", which is distinct from "[]" for an
                // empty list.
                results.add(String.valueOf(locations));
            }
        }, category, 0);

        waitFor(() -> !results.isEmpty());
        assertEquals("null", results.get(0));
    }

    /**
     * Records each progress text with a prefix naming the thread it arrived on, and counts the
     * loads that completed.
     */
    private static class Listener implements MilanTaskRunnerManager.LoadingDataListener {
        private final List<String> _progress;

        Listener(List<String> progress) {
            _progress = progress;
        }

        public void onPreExecute() {
        }

        /**
         * Read by the waitFor condition in the test.
         */
        volatile int done = 0;

        public synchronized void onProgressUpdate(String text) {
            // synchronized so that progress updates arriving together add to the list one at a
            // time.
            _progress.add((Looper.myLooper() == Looper.getMainLooper() ? "main: " : "background: ") + text);
        }

        public void onPostExecute() {
            done++;
        }
    }
}
