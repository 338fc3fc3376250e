/*
 * Decides at launch whether a stored bearer token is still usable, and otherwise runs an OAuth
 * authorization-code login in a WebView. The token and its expiry come from the "u360prefs"
 * preferences; a valid token goes straight to DirectoryLogin. Otherwise the authorization URL is
 * built from string resources and loaded, and MyWebViewClient intercepts the redirect to
 * redirectUri. It then hands the code to AsyncExchangeCodeForToken and restarts this activity, so
 * the same check runs again against whatever the exchange stored. The "expired" preference is set
 * by checkIfTokenExpired() and cleared before each login.
 */
package com.talredex.Mirivex.SkyApiLogin.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Directory.Activity.DirectoryLogin;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SkyApiLogin.models.ExchangeCode;
import com.talredex.Mirivex.SkyApiLogin.services.AsyncExchangeCodeForToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("ALL")
public class LoginSkyApi  extends BaseFrameActivity {
    /**
     * The resource value gets the query appended directly, so it must already end where parameters
     * may begin, for example with "?".
     */
    private String authUrl;
    private String redirectUri;
    String clientId;
    SharedPreferences.Editor editor;


    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sky_api);

        authUrl = getResources().getString(R.string.OAuth2AuthUrl);
        clientId = getResources().getString(R.string.OAuth2ClientId);
        redirectUri = getResources().getString(R.string.OAuth2RedirectUri);


        mPrefs = getSharedPreferences("u360prefs", MODE_PRIVATE);

        String bearerToken = mPrefs.getString("bearerToken", null);
        // A stored expired flag wins; only when it is false is the date compared.
        boolean isExpired = mPrefs.getBoolean("expired", false);
        if (!isExpired) {
            isExpired = checkIfTokenExpired();
        }

        if (bearerToken == null || isExpired) {


            authUrl += String.format("type=web_server&response_type=code&display=touch&client_id=%s&scope=&redirect_uri=%s", clientId, redirectUri);

            editor = mPrefs.edit();
            // Cleared before login so that after the restart only the stored date decides expiry.
            editor.putBoolean("expired", false);
            editor.apply();


            WebView myWebView = (WebView) findViewById(R.id.webView);

            myWebView.loadUrl(authUrl);
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webSettings.setGeolocationEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            String newUA= "Mozilla/5.0 (Linux; Android 8.0.0;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.93 Mobile Safari/537.36";
            webSettings.setUserAgentString(newUA);
            // This also changes the default user agent for HTTP connections made anywhere in the
            // process.
            System.setProperty("http.agent", newUA);
            CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true);

            myWebView.setWebViewClient(new MyWebViewClient());
            myWebView.setWebChromeClient(new MyWebChromeClient());
            // Pages loaded in this WebView can call showToast() as AndroidFunction.showToast.
            myWebView.addJavascriptInterface(new JavaScriptInterface(this), "AndroidFunction");

        } else {
            gotoDirectory();

        }

    }

    /**
     * Returns true when no expiry date is stored. Both values are cut to the minute, so a
     * token expiring at 10:30 counts as valid through 10:30 and expired from 10:31. A parse
     * failure returns false.
     */
    private Boolean checkIfTokenExpired() {
        boolean isExpired = false;
        String stringDate = mPrefs.getString("expires", null);

        if (stringDate != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm", Locale.US);
            Date now = new Date();
            try {
                now = formatter.parse(formatter.format(now));
                Date expires = formatter.parse(stringDate);
                if (expires != null) {
                    if (now.after(expires)) {
                        isExpired = true;
                        // Persisting the flag lets the next onCreate() skip the date check until a
                        // login clears it again.
                        editor = mPrefs.edit();
                        editor.putBoolean("expired", true);
                        editor.apply();
                    } else
                        isExpired = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return isExpired;

        } else {
            return true;
        }


    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // The redirect carries the authorization code. It is exchanged in the background, and
            // once that is done this activity restarts so that onCreate checks the stored token again.
            if (request.getUrl().toString().startsWith(redirectUri)){
                // If the redirect has no code parameter, this is null and is still passed to the
                // exchange.
                String code = request.getUrl().getQueryParameter("code");
                Log.d("OAuth", "Received the authorization code");

                String grantType = "authorization_code";
                ExchangeCode exchangeCode = new ExchangeCode(LoginSkyApi.this,code,null,grantType,redirectUri);
                Intent i = new Intent(LoginSkyApi.this, LoginSkyApi.class);
                // With NO_HISTORY, the restarted instance is left out of the back stack once it
                // moves on.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                new AsyncExchangeCodeForToken() {
                    @Override
                    protected void onPostExecute(Boolean stored) {
                        // The restart happens whether or not the token was stored; the restarted
                        // onCreate() decides what follows.
                        startActivity(i);

                        finish();
                    }
                }.execute(exchangeCode);


            } else {
                // Every other URL is reloaded inside the WebView, and returning true cancels the
                // original navigation.
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }



        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }


    public static class JavaScriptInterface {
        /**
         * The activity passed in is kept for as long as the page can call showToast().
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

    }

    // Suppresses JavaScript dialogs from the login page
    private static class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            // Each dialog is answered as dismissed, so the page's script goes on.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            // Cancelling makes confirm() return false in the page's script.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            // Cancelling makes prompt() return null in the page's script.
            result.cancel();
            return true;

        }
    }

    private void gotoDirectory(){
        Intent i = new Intent(LoginSkyApi.this, DirectoryLogin.class);
        startActivity(i);
        // Finishing keeps Back from returning to this activity.
        finish();
    }
}
