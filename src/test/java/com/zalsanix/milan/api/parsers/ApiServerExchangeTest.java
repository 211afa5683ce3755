package com.zalsanix.milan.api.parsers;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static com.zalsanix.milan.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gcm.GCMRegistrar;
import com.zalsanix.milan.R;
import com.zalsanix.milan.TestApp;
import com.zalsanix.milan.api.app.MilanApp;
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
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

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
        server = ApiServer.start(TestApp.PORT, "milan", "another-secret");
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
