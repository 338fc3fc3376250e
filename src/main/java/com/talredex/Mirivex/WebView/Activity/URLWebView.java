package com.talredex.Mirivex.WebView.Activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** Shows the web page of the extra "Link" under the title of the extra "Title". */
public class URLWebView extends BaseFrameActivity {

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // A plain WebViewClient keeps link taps inside this view instead of handing them to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentPane(webView);
        // Without a "Link" extra the page stays blank, and a subclass can load its own address
        // after super.onCreate.
        String link = getIntent().getStringExtra("Link");
        if (link != null)
            webView.loadUrl(link);
    }
}
