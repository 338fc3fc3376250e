package com.talredex.Mirivex.WebView.Activity;

import android.os.Bundle;

/** Shows the web page or attached file of the extra "Url" (a bulletin's link or attachment). */
public class URLWebViewAPI extends URLWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("Url");
        // This runs after super.onCreate, so when both extras are given, "Url" replaces the "Link"
        // page.
        if (url != null)
            webView.loadUrl(url);
    }
}
