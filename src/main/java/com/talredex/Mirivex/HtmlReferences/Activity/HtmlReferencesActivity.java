package com.talredex.Mirivex.HtmlReferences.Activity;

import android.os.Bundle;

import com.talredex.Mirivex.WebView.Activity.URLWebView;

/** An HTML reference page: the web page of the extra Url, under the extra Title. */
public class HtmlReferencesActivity extends URLWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("Link", getIntent().getStringExtra("Url"));
        super.onCreate(savedInstanceState);
    }
}
