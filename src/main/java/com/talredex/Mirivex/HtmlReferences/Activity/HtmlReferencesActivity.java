package com.talredex.Mirivex.HtmlReferences.Activity;

import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

/** An HTML reference page: the web page of the extra Url, under the extra Title. */
public class HtmlReferencesActivity extends URLWebViewAPI {
}
