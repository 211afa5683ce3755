/*
 * Shows one web page in an in-app WebView, loading the URL from the launching intent. The toolbar
 * buttons are bound to the WebView's own history navigation, to reload, and to closing the screen,
 * while the header and menu handling comes from MainMenuActivity, whose onCreate runs first.
 */
package com.zalsanix.milan.ui.activity.web;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

/**
 * The web page under the "url" extra, with back, forward, refresh and close.
 */
public class WebSiteViewerActivity extends MainMenuActivity {

    private static final String URL = "url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_web_view_layout);

        webView = (WebView) findViewById(R.id.web_view);
        // Settings are applied before the loadUrl below, so they already hold for the first page.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, not in the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(URL));

        findViewById(R.id.btnPageBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.goBack();
            }
        });
        findViewById(R.id.btnPageForward).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.goForward();
            }
        });
        findViewById(R.id.btnPageRefresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.reload();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This finishes only this activity; the screen that opened it shows again.
                finish();
            }
        });
    }
}
