/*
 * Exercises the website viewer. It is opened the way the location screen's website button opens
 * it, with a "url" and a tracker view name, and the test checks that this URL is loaded. It then
 * presses back, forward, refresh and cancel, and counts the calls each button makes on the WebView
 * through ShadowWebView.
 */
package com.zalsanix.milan.ui.activity.web;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.location;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WebSiteViewerActivityTest {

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
    public void loadsTheLocationsWebsiteAndGoesBackForwardRefreshesAndCloses() throws Exception {
        // The load check below expects this location's URL to be the trattoria page.
        Loc loc = location(1);
        // As the location screen's website button starts it.
        Intent intent = new Intent(app, WebSiteViewerActivity.class);
        intent.putExtra("url", loc.getUrl());
        intent.putExtra("trackerViewName", loc.getName() + " Web Page Screen");
        WebSiteViewerActivity web = Robolectric.buildActivity(WebSiteViewerActivity.class, intent).setup().get();

        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.web_view));
        // The URL in the extra is the one the WebView loads.
        assertEquals("http://www.example.com/trattoria-del-duomo", page.getLastLoadedUrl());
        // The history the page and a link followed on it leave.
        page.pushEntryToHistory(loc.getUrl());
        page.pushEntryToHistory(loc.getUrl() + "/menu");
        // The history entries pushed above let back, then forward, reach the WebView.
        web.findViewById(R.id.btnPageBack).performClick();
        web.findViewById(R.id.btnPageForward).performClick();
        web.findViewById(R.id.btnPageRefresh).performClick();
        // Each button press must turn into exactly one call on the WebView.
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(1, page.getGoForwardInvocations());
        assertEquals(1, page.getReloadInvocations());
        // Cancel closes the viewer.
        web.findViewById(R.id.btnCancel).performClick();
        assertTrue(web.isFinishing());
    }
}
