package com.talredex.Mirivex.Social.Linkedin.Fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Social.Linkedin.Activity.LinkedInLogin;

/**
 * The LinkedIn sign-in in a WebView. It opens the start URL (by default the linkedin_auth_url page, given the
 * callback URL as oauth_callback); a navigation to the callback URL is not loaded: its oauth_token and
 * oauth_token_secret go to LinkedInLogin as the access token.
 */
public class WebViewFragment extends Fragment {

    /**
     * Static: shared by every instance and still set after the fragment is recreated; set them
     * before the view is created.
     */
    private static String callBackUrl;
    private static String startUrl;

    /** Sets, for every WebViewFragment, the URL that ends the sign-in and the page to open (null: the sign-in page). */
    public static void setCallBackUrl(String url, String start) {
        callBackUrl = url;
        startUrl = start;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setId(R.id.linkedin_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // With no callback URL every navigation loads normally; a prefix match catches the
                // callback with any query.
                if (callBackUrl == null || !url.toString().startsWith(callBackUrl))
                    return false;
                ((LinkedInLogin) getActivity()).onSignedIn(new LinkedInAccessToken(url.getQueryParameter("oauth_token"),
                        url.getQueryParameter("oauth_token_secret")));
                // true stops the WebView from loading the callback URL itself.
                return true;
            }
        });
        // "oauth_callback=" is appended directly to linkedin_auth_url, so that string must end
        // with '?' or '&'; Uri.encode escapes the callback.
        webView.loadUrl(startUrl != null ? startUrl
                : getString(R.string.linkedin_auth_url) + "oauth_callback=" + Uri.encode(callBackUrl));
        return webView;
    }
}
