/*
 * Shows a web page in a WebView and answers TLS client-certificate requests with a private key and
 * certificate taken from a key store served by the PKard SDK. onCreate reads the URL from the
 * intent extras, gets the SDK instance, loads the "PKardClient" key store, registers the activity
 * for SDK events and then loads the page. When the SDK reports a connection, an added key or a
 * ready or absent token, GetIdentitiesTask rebuilds the shared identities alias list in the
 * background and reloads the page. onReceivedClientCertRequest then either reuses a remembered key
 * or lets the user pick an alias. Downloads are written to a cache file named from the URL, and
 * onDestroy releases the SDK instance in the background.
 */
package com.talredex.Mirivex.pkard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.fendabex.pkard.sdk.PKardNotAvailableException;
import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.sdk.PKardSDKFeatures;
import com.fendabex.pkard.sdk.TokenStatus;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.DownloadPdfTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import timber.log.Timber;

public class PkardWebViewActivity extends BaseFrameActivity implements PKardSDK.PKardSDKEvents {
    /**
     * Stays null when the SDK throws PKardNotAvailableException in onCreate; the page still loads,
     * but no SDK events arrive, so no identities are ever loaded.
     */
    private PKardSDK sdk;

    /**
     * Taken from the "Link" extra, else from "Url"; loaded again by GetIdentitiesTask each time
     * identities are found.
     */
    private String webUrl;

    //used for SSL communication
    private PrivateKey privKey;
    /**
     * Set together with privKey when the user picks an identity; once both are non-null, every
     * later certificate request in this activity is answered with them without showing the dialog
     * again.
     */
    private Certificate userCert;

    /**
     * Loaded in onCreate from the SDK's provider; stays null if getInstance or load fails.
     */
    private KeyStore mKeyStore;

    private WebView webview;

    /**
     * Shown in place of the web view by onResume when neither SDK package is installed.
     */
    private View layout_missing_cac;

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Key store aliases, rebuilt by GetIdentitiesTask on a background thread and read on the main
     * thread by the certificate request handler and its dialog adapter.
     */
    private final ArrayList<String> identities = new ArrayList<String>();

    /**
     * True while GetIdentitiesTask runs (set in doInBackground, cleared in onPostExecute), so SDK
     * events do not start a second refresh meanwhile.
     */
    private boolean gettingIdentities = false;

    /**
     * Written by the SDK connect and disconnect callbacks under the activity's lock; a refresh of
     * identities starts only while it is true.
     */
    private boolean pkardConnected;

    /**
     * Static, so the card reminder in onResume appears once per process, not once per activity
     * instance.
     */
    private static boolean snackBarShown = false;


    /**
     * Configures settings, page and certificate callbacks on the given view; it clears the cache
     * and history, so it must run before a URL is loaded or state is restored.
     */
    private void setupWebView(WebView mWebView) {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        // The same user agent string is also set as the JVM-wide http.agent property, which Java's
        // URL connections use as their default agent.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 8.0.0;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.93 Mobile Safari/537.36");
        System.setProperty("http.agent", "Mozilla/5.0 (Linux; Android 8.0.0;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.93 Mobile Safari/537.36");
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        // Together with clearCache below, every page is fetched from the network rather than from
        // the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        mWebView.clearCache(true);
        mWebView.clearHistory();

        // File downloads go to fileDownloader instead of being shown in the WebView.
        mWebView.setDownloadListener(fileDownloader);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar is visible from the start of each page load until
                // onPageFinished or an error hides it.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
                // With no aliases loaded yet the request gets no answer here; once
                // GetIdentitiesTask finds aliases it reloads the page, and the server then sends a
                // new request.
                if (identities == null || identities.isEmpty()) {
                    return;
                }
                // After the first pick, the stored key and certificate answer the request
                // directly.
                if (privKey != null && userCert != null) {
                    final X509Certificate[] cert = {(X509Certificate)userCert};
                    request.proceed(privKey, cert);
                } else {
                    // Lists every alias; Cancel calls request.cancel(), so the load continues
                    // without a client certificate.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Select Identity");
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, identities);
                    alert.setNegativeButton("Cancel", (dialog, which) -> request.cancel());
                    alert.setAdapter(arrayAdapter, (dialog, which) -> {
                        try {
                            // Only key entries are used; the key is read with a null password and
                            // kept, with its certificate, in the fields so later requests skip
                            // this dialog.
                            if (mKeyStore.isKeyEntry(identities.get(which))) {
                                privKey = (PrivateKey)mKeyStore.getKey(identities.get(which), null);
                                if (privKey == null) {
                                    return;
                                }
                                userCert = mKeyStore.getCertificate(identities.get(which));
                                // The chain sent to the server holds just the user's own
                                // certificate.
                                final X509Certificate[] cert = {(X509Certificate)userCert};
                                request.proceed(privKey, cert);

                            }
                        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
                            e.printStackTrace();
                        }
                    });
                    alert.show();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The dialog offers only Cancel and cannot be dismissed otherwise, so any SSL
                // error cancels the load and closes the activity.
                Log.e("setWebViewClient", "onReceivedSslError :" + error.toString());
                progressBar.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Security warning");
                builder.setMessage("The identity of this website can't be verified and we can't confirm a secure connection.");
                builder.setNegativeButton("Cancel", (dialog, which) -> {
                    handler.cancel();
                    PkardWebViewActivity.this.finish();
                });
                builder.setCancelable(false);
                builder.show();
                progressBar.setVisibility(View.GONE);
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("setWebViewClient", "onReceivedError :" + error.toString());
                progressBar.setVisibility(View.GONE);
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });
    }

    protected DownloadListener fileDownloader = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        if (fileName != null && !fileName.isEmpty()) {

            String extension = "";
            int extPos = fileName.lastIndexOf(".");
            // An extension is split off only when the dot is neither the first nor the last
            // character, so ".pdf" or "report." keep their whole name and get no extension.
            if (extPos > 0 && extPos < fileName.length() - 1) {
                // Has extension
                extension = fileName.substring(extPos).toLowerCase();
                fileName = fileName.substring(0, extPos);
            }
            String paramId = "";
            if (url.toLowerCase().contains("id=")) {
                // a part of the file's name: its path separators would lead out of the cache folder
                paramId = url.substring(url.toLowerCase().indexOf("id=") + 3).replace(File.separatorChar, '_');
            }

            String localFileName =
                    ApplicationController.ImageCacheDir + File.separator + context.getPackageName() + File.separator
                            + (fileName)
                            + (paramId.length() > 0 ? "_" + paramId : "")
                            + (extension);

            DownloadTask downloadTask = new DownloadTask(context, url, localFileName);
            File localFile = new File(localFileName);
            // A file not yet cached is downloaded by DownloadTask; an existing one is passed to
            // checkPDFApp and the activity closes at once.
            if ((!localFile.exists())) {
                try {
                    downloadTask.execute(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (localFile.exists()) {
                downloadTask.checkPDFApp(localFile);
                finish();
            }
        }
    };
    /**
     * Download task that closes the activity when the parent's onPostExecute has run, whatever the
     * result.
     */
    class DownloadTask extends DownloadPdfTask {

        String filePath;

        public DownloadTask(Activity context, String downloadUrl, String filePath) {
            super(context, downloadUrl, filePath);
            this.filePath = filePath;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            PkardWebViewActivity.this.finish();
        }


    }

    /**
     * Android Lifecycle Methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentPane(R.layout.webview_common_main);

        layout_missing_cac = findViewById(R.id.layout_no_cac_reader);

        // The starting intent must carry extras; the title falls back to the links heading string.
        this.setActivityTitle(this.getIntent().getExtras().getString("Title", getResources().getString(R.string.linksheading)));

        webview = (WebView) findViewById(R.id.webview_main_webview);

        TextView tv_link = (TextView) findViewById(R.id.tv_pkard_help);
        // Opens the help list in CourseList with its feed, title and module extras.
        tv_link.setOnClickListener(view -> {
            Intent intent = new Intent(context, CourseList.class);
            intent.putExtra("feed", R.string.referenceFeed);
            intent.putExtra("Title", "Help");
            intent.putExtra("ModuleID", 2078);
            intent.putExtra("getCACHelp", false);
            startActivity(intent);
        });

        // "Link" takes precedence over "Url" when both are present.
        webUrl = getIntent().getExtras().getString("Link", null);
        if (webUrl == null) {
            webUrl = getIntent().getExtras().getString("Url");
        }

        ArrayList<PKardSDKFeatures> pKardSDKfeatures = new ArrayList<>();
        pKardSDKfeatures.add(PKardSDKFeatures.PKARD_SCARD);
        pKardSDKfeatures.add(PKardSDKFeatures.PKARD_HTTPS);
        pKardSDKfeatures.add(PKardSDKFeatures.PKARD_SCREENLOCK);
        pKardSDKfeatures.add(PKardSDKFeatures.PKARD_ENTRUST_IDENTITYGUARD);

        try {
            // A null instance closes the activity; an absent SDK throws PKardNotAvailableException
            // and the activity continues without it.
            this.sdk = PKardSDK.getInstance(this, pKardSDKfeatures);

            if (this.sdk == null) {
                finish();
                return;
            }

            //enable auto screen locking
            sdk.setAutoScreenLock(true);

            /**
             * This will be used to pick up the available certificates in the PKard.
             */
            try {
                // load(null, null) initializes the provider's key store without an input stream or
                // password; the aliases it holds are read later by GetIdentitiesTask.
                this.mKeyStore = KeyStore.getInstance("PKardClient", this.sdk.getProviderName());
                this.mKeyStore.load(null, null);
            } catch (KeyStoreException | CertificateException | NoSuchProviderException | IOException |
                    NoSuchAlgorithmException e){
                e.printStackTrace();
            }

            //for PKardSDK events listen..
            this.sdk.addEventListener(this);
        } catch (PKardNotAvailableException e) {
            Timber.d("PKard not installed", e);
        }

        setupWebView(webview);
        // If there is an activity to restore
        if (savedInstanceState != null) {
            // After a configuration change the saved back/forward list is restored instead of
            // reloading webUrl.
            webview.restoreState(savedInstanceState);
        } else {
            setupWebView(webview);
            // Load view
            webview.loadUrl(webUrl);
        }
    }

    /**
     * Save state of the web view
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate.
        webview.saveState(outState);
    }

    /**
     * Back button handler
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed here so it walks the page history before closing the
        // activity.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the back button in the action bar the same way as the hardware back key.
     */
    @Override
    protected void onBackButtonPressed(View button) {
        goBack();
    }

    /**
     * Handles the back button press. Checks if there is any history, if so, it will go back a page.
     * If there isn't any history, it closes the activity.
     */
    protected void goBack() {
        // Item 0 is the oldest history entry. For example, with history [/d2l/m/login, /home],
        // back goes to the login page, canGoBack is then false and the activity closes.
        if (webview.canGoBack()) {
            WebBackForwardList forwardList = webview.copyBackForwardList();
            String path = null;
            try {
                path = new URL(forwardList.getItemAtIndex(0).getUrl()).getPath();
            } catch (MalformedURLException e) {
            }
            if (path != null && path.equals("/d2l/m/login")) {
                // If site has loaded mobile login page, do not go back to it: close once only it is left.
                webview.goBack();
                if (!webview.canGoBack()) {
                    webview.destroy();
                    webview = null;
                    finish();
                }
            } else
                webview.goBack();
        } else {
            // Locks on the activity, as the SDK callbacks do; webview is set to null so
            // GetIdentitiesTask's onPostExecute skips reloading.
            synchronized (this) {
                webview.destroy();
                webview = null;
            }
            finish();
        }
    }

    /**
     * Releases the shared SDK instance off the main thread; any exception is only printed.
     */
    private static class CleanupAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                PKardSDK.finishedWithInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Checks the first SDK package and, only if it is missing, the second; if either exists the
     * page is shown and the reminder may appear, and if both are missing the missing-reader layout
     * replaces it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean installed = true;
        try {
            getPackageManager().getPackageInfo("com.fendabex.pkard.subrosa.basic", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
            e.printStackTrace();
        }
        try {
            if (!installed) {
                getPackageManager().getPackageInfo("com.fendabex.pkard.service", PackageManager.GET_ACTIVITIES);
            }
            webview.setVisibility(View.VISIBLE);
            layout_missing_cac.setVisibility(View.GONE);

            if (!PkardWebViewActivity.snackBarShown) {
                Snackbar snackbar = Snackbar.make(webview, "Please ensure that your CAC card and reader have been connected to this device", Snackbar.LENGTH_LONG);
                snackbar.setDuration(5000);
                snackbar.show();
                PkardWebViewActivity.snackBarShown = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            webview.setVisibility(View.GONE);
            layout_missing_cac.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reads UTF-8 lines, appending "\n" after each (so the result always ends with a newline when
     * non-empty), and logs whatever was read even when reading throws.
     */
    private String readLines(InputStream input) throws IOException {
        StringBuilder out = new StringBuilder();

        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8));
        try {
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                out.append(str).append("\n");
            }
        } finally {
            Log.i(TAG, out.toString());
        }
        return out.toString();
    }


    /**
     * Sends token state broadcasts to handleTokenStateChange; reader state changes are only
     * logged, and other actions are ignored.
     */
    public class StatusChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PKardSDK.ACTION_PKARD_READER_STATE)) {
                Log.i(TAG, "reader state chagned");
            } else if (intent.getAction().equals(PKardSDK.ACTION_PKARD_TOKEN_STATE)) {
                handleTokenStateChange(intent);
            } else {
                Log.e(TAG, "received bogus intent, ignoring");
            }
        }

    }

    /**
     * Reloads the alias list while the SDK is connected and then reloads the page, so a pending
     * certificate request can be answered.
     */
    private class GetIdentitiesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            gettingIdentities = true;
            try {
                // The object aliases reported by the SDK are only logged; identities come from the
                // key store below.
                String[] aliases = sdk.getObjectAliases(-1);
                if (aliases != null) {
                    for (String alias : aliases) {
                        Timber.d("found " + alias);
                    }
                }
                Enumeration<String> keyStoreAliases = mKeyStore.aliases();

                // Cleared only after aliases() has succeeded, so a failing key store leaves the
                // previous list in place; removed card aliases disappear on a successful pass.
                identities.clear();
                if (!keyStoreAliases.hasMoreElements()) {
                    Timber.d("client key store has NO aliases");
                } else {
                    while (keyStoreAliases.hasMoreElements()) {
                        String alias = keyStoreAliases.nextElement();
                        identities.add(alias);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            gettingIdentities = false;
            // Runs on the main thread; reloading makes the server ask for a client certificate
            // again now that aliases exist.
            if (webview != null && identities != null && identities.size() > 0) {
                webview.loadUrl(webUrl);
            }
        }

    }

    private void handleTokenStateChange(Intent data) {
        // A missing extra counts as invalid and falls into the intermediate branch.
        int state = data.getIntExtra(PKardSDK.EXTRA_TOKEN_STATE, TokenStatus.kTokenStateInvalid);

        // Both a ready token and a removed token trigger a refresh; a removed token normally
        // yields an empty or smaller list.
        if (state == TokenStatus.kTokenStateReadyForUse || state == TokenStatus.kTokenStateNotPresent) {
            Log.i(TAG, "Token changed: check updated identities");

            if (!gettingIdentities && pkardConnected) {
                new GetIdentitiesTask().execute();
            }
        } else {
            Log.i(TAG, "intermediate state change");
        }
    }

    @Override
    public void onPKardConnected() {
        synchronized (this) {
            pkardConnected = true;
        }
        Timber.d("onPKardConnected()");

        // Connecting is the first point at which the key store can list card identities.
        if (!gettingIdentities && pkardConnected) {
            new GetIdentitiesTask().execute();
        }
    }

    @Override
    public void onPKardDisconnected() {
        synchronized (this) {
            pkardConnected = false;
        }
        Timber.d("onPKardDisconnected()");
        // No refresh runs on disconnect; identities keep their last contents.
        Toast.makeText(this, "PKard Disconnected", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onKeyStorageChanged(boolean isPresent, String aliasName) {
        Timber.d("onKeyStorageChanged " + aliasName + (isPresent ? " added" : " removed"));

        // Only added keys trigger a refresh; removals are picked up by the next token state change
        // or connection.
        if (!gettingIdentities && pkardConnected && isPresent) {
            new GetIdentitiesTask().execute();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        // Runs after the activity is torn down; the SDK instance is released on a background
        // thread.
        new CleanupAsync().execute();
    }

}
