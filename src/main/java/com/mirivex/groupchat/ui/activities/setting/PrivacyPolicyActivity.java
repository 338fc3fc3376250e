package com.mirivex.groupchat.ui.activities.setting;

import android.os.Bundle;

import com.talredex.Mirivex.WebView.Activity.URLWebView;

/** The group chat's legal pages: the web page of the extra "url" under the title of the extra "title". */
public class PrivacyPolicyActivity extends URLWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are copied to the "Link" and "Title" keys before super.onCreate, so they are
        // in place when the base web view starts.
        getIntent().putExtra("Link", getIntent().getStringExtra("url")).putExtra("Title", getIntent().getStringExtra("title"));
        super.onCreate(savedInstanceState);
    }
}
