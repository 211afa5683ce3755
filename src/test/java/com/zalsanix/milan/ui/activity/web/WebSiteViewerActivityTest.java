package com.zalsanix.milan.ui.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WebSiteViewerActivityTest {

    private MilanApp app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(18089);
        app = (MilanApp) RuntimeEnvironment.getApplication();
        LocationLoader loader = LocationLoader.getInstance(app);
        loader.setFixedLocation("Milano");
        loader.setFixedLat(45.4642);
        loader.setFixedLng(9.19);
    }

    @After
    public void tearDown() {
        server.stop();
        app.deconstructInstances();
    }

    @Test
    public void loadsTheLocationsWebsiteAndGoesBackForwardRefreshesAndCloses() throws Exception {
        Loc loc = new LocationXmlParser(UrlUtil.composeLocationUrl(app, 1, 0f, "en", false), app,
                app.getString(R.string.configurable_login_name), app.getString(R.string.configurable_login_password), false).parse(-1);
        // As the location screen's website button starts it.
        Intent intent = new Intent(app, WebSiteViewerActivity.class);
        intent.putExtra("url", loc.getUrl());
        intent.putExtra("trackerViewName", loc.getName() + " Web Page Screen");
        WebSiteViewerActivity web = Robolectric.buildActivity(WebSiteViewerActivity.class, intent).setup().get();

        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.web_view));
        assertEquals("http://www.example.com/trattoria-del-duomo", page.getLastLoadedUrl());
        // The history the page and a link followed on it leave.
        page.pushEntryToHistory(loc.getUrl());
        page.pushEntryToHistory(loc.getUrl() + "/menu");
        web.findViewById(R.id.btnPageBack).performClick();
        web.findViewById(R.id.btnPageForward).performClick();
        web.findViewById(R.id.btnPageRefresh).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(1, page.getGoForwardInvocations());
        assertEquals(1, page.getReloadInvocations());
        web.findViewById(R.id.btnCancel).performClick();
        assertTrue(web.isFinishing());
    }
}
