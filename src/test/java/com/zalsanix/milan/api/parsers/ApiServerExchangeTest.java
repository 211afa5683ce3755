package com.zalsanix.milan.api.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.R;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

/**
 * Posts and failures between the app's own code and the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MilanApp.class)
public class ApiServerExchangeTest {

    private static final int PORT = 18089;

    private MilanApp app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(PORT);
        app = (MilanApp) RuntimeEnvironment.getApplication();
        LocationLoader loader = LocationLoader.getInstance(app);
        loader.setFixedLocation("Milano");
        loader.setFixedLat(45.4642);
        loader.setFixedLng(9.19);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        app.deconstructInstances();
    }

    @Test
    public void offerClickReachesTheServerWithItsXml() throws Exception {
        Offer offer = new Offer();
        offer.setId(5);
        offer.setLocation_id(3);
        offer.setCategory_id(2);

        new TrackUtil().trackOfferClick(UrlUtil.getApiUrl(app), app.getString(R.string.configurable_login_name),
                app.getString(R.string.configurable_login_password), offer, UrlUtil.getCampaignId(app), app);

        waitFor(() -> !server.posted("offer_clicks.xml").isEmpty());
        String xml = server.posted("offer_clicks.xml").get(0);
        assertTrue(xml, xml.startsWith("<offer_click>"));
        assertTrue(xml, xml.contains("<offer_id>5</offer_id>"));
        assertTrue(xml, xml.contains("<location_id>3</location_id>"));
        assertTrue(xml, xml.contains("<campaign_id>7</campaign_id>"));
    }

    @Test
    public void deviceRegistrationReachesTheServerAndMarksTheDevice() throws Exception {
        APNServerRegistrar.registerOnAPNServer(app, "reg-42");

        waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
        List<String> bodies = server.posted("devices/register.xml");
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("<notification_token>reg-42</notification_token>"));
        assertTrue(bodies.get(0), bodies.get(0).contains("<receive_alerts>1</receive_alerts>"));
    }

    @Test
    public void refusedLoginReportsTheErrorAndKeepsTheStoredNewsEvents() throws Exception {
        server.stop();
        server = ApiServer.start(PORT, "milan", "another-secret");
        ArrayList<NewsEvent> held = new ArrayList<NewsEvent>();
        NewsEventsListManager.getInstance().setNewsEventsList(held);
        final List<String> progress = new ArrayList<String>();

        MilanTaskRunnerManager.getInstance(app).startloadingNewsEvents(new Listener(progress));

        waitFor(() -> !progress.isEmpty());
        assertTrue(progress.get(0), progress.get(0).startsWith("Error Loading News & Events: HTTP 401"));
        assertSame(held, NewsEventsListManager.getInstance().getNewsEventsList());
    }

    @Test
    public void unreachableServerGivesTheLocationsListenerNoList() throws Exception {
        server.stop();
        server = null;
        Category category = new Category();
        category.setId(1);
        final List<Object> results = new ArrayList<Object>();

        MilanTaskRunnerManager.getInstance(app).startLoadLocationsList(new MilanTaskRunnerManager.LoadingLocationsListener() {
            public void onPreExecute() {
            }

            public void onPostExecute(ArrayList<Loc> locations) {
                results.add(String.valueOf(locations));
            }
        }, category, 0);

        waitFor(() -> !results.isEmpty());
        assertEquals("null", results.get(0));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached in 10 s", condition.call());
    }

    private static class Listener implements MilanTaskRunnerManager.LoadingDataListener {
        private final List<String> _progress;

        Listener(List<String> progress) {
            _progress = progress;
        }

        public void onPreExecute() {
        }

        public synchronized void onProgressUpdate(String text) {
            _progress.add(text);
        }

        public void onPostExecute() {
        }
    }
}
