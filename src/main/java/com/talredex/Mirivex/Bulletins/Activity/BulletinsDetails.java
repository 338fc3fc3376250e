/*
 * Shows one news bulletin passed in the "details" intent extra: its HTML description in a WebView,
 * its attachments as tappable rows, and an optional title, date and time header controlled by a
 * boolean resource. onCreate reads the item and sets up the title and share button. onResume then
 * calls setDataToViews, so every view is rebuilt each time the screen resumes. Links tapped in the
 * description never load inside the WebView: mailto, sms and tel go to the system, and everything
 * else opens in URLWebView. The activity is also the ShareDataProvider for its own ShareDialog,
 * which builds the share payload from the same newsItem in getData and reads per-channel switches
 * from string resources.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.GlobalShare.Model.ShareData;
import com.talredex.Mirivex.GlobalShare.ShareDataProvider;
import com.talredex.Mirivex.GlobalShare.ShareDialog;
import com.talredex.Mirivex.NewsFeedParser.Model.NewsItem;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;
import com.talredex.Mirivex.WebView.Activity.URLWebViewAPI;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class BulletinsDetails extends BaseFrameActivity implements ShareDataProvider, OnFeedRetreivedListener {
    private ShareDialog shareArticleDialog;
    /**
     * Set once in onCreate from the parcelable extra and read without a null check by
     * setDataToViews and getData, so the launching intent must carry "details".
     */
    private NewsItem newsItem;

    private Pattern pattern;
    /**
     * Read from R.bool.showBulletinHeader; it decides whether the title, date and time views are
     * shown, while their text is set either way.
     */
    private boolean showHeader;
    // Matches HTML tags
    private static final String HTML_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";
    /**
     * Length passed to getShortenedName when building the Twitter message in getData.
     */
    private static final int MAX_NAME_LENGTH = 100;

    /**
     * Container for the attachment rows that setDataToViews rebuilds on each resume.
     */
    private LinearLayout buttonLayout;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = this.getIntent();
        newsItem = intent.getParcelableExtra("details");
        pattern = Pattern.compile(HTML_PATTERN);
        showHeader = getResources().getBoolean(R.bool.showBulletinHeader);
        setContentPane(R.layout.bulletins_bulletinsdetails_main);
        // A null or empty title falls back to the fixed text "Details".
        if (newsItem.getTitle() != null && !newsItem.getTitle().isEmpty()) {
            setActivityTitle(newsItem.getTitle());
        } else {
            setActivityTitle("Details");
        }
        // The dialog gets this activity as its data provider; the inherited share button is made
        // visible and opens the dialog on click.
        shareArticleDialog = new ShareDialog(this, this);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(view -> shareArticleDialog.showDialog(context));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including when the user comes back from URLWebView or
        // URLWebViewAPI, so the description reloads and the header is set again each time.
        setDataToViews();
    }

    private void setDataToViews() {
        TextView bulletins_details_desc;
        bulletins_details_desc = (TextView) findViewById(R.id.bulletins_details_desc);
        bulletins_details_desc.setVisibility(View.VISIBLE);
        WebView bulletinWebView;
        bulletinWebView = (WebView) findViewById(R.id.bulletins_details_webview);
        WebSettings webSettings = bulletinWebView.getSettings();

        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // There is no base URL and the MIME type is HTML in UTF-8; an empty or null description
        // loads the empty string, which leaves a blank page.
        bulletinWebView.loadDataWithBaseURL(
                null,
                !TextUtils.isEmpty(newsItem.getDescription()) ? newsItem.getDescription() : "",
                "text/html",
                "utf-8",
                null);
        bulletinWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                // Only these three schemes are handed to the system with ACTION_VIEW; matching is
                // by prefix on the full URL string.
                if (url.getUrl().toString().startsWith("mailto:") || url.getUrl().toString().startsWith("sms:") || url.getUrl().toString().startsWith("tel:")) {
                    try {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.getUrl().toString()));
                        startActivity(mIntent);
                    } catch (Exception e) {
                        // Any exception from starting the intent, such as no app to handle it,
                        // shows this toast whatever the scheme was.
                        Toast.makeText(context, "No call Feature in this device!", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else {
                    // Every other link opens in URLWebView, with the bulletin title and the tapped
                    // URL as extras.
                    Intent intent = new Intent(BulletinsDetails.this, URLWebView.class);
                    intent.putExtra("Title", newsItem.getTitle());
                    intent.putExtra("Link", url.getUrl().toString());
                    startActivityForResult(intent, 0);
                    // Both branches return true, so the WebView itself never navigates away from
                    // the description.
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Ties the inherited progress bar to page loads inside this WebView.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                progressBar.setVisibility(View.GONE);
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle("Security warning");
                alertDialog.setMessage("The identity of this website can't be verified and we can't confirm a secure connection.");
                alertDialog.setButton("Cancel", (dialog, which) -> {
                    handler.cancel();
                    finish();
                });
                alertDialog.setButton2("Continue", (dialog, which) -> handler.proceed());
                alertDialog.show();
            }

        });

        // Shows the WebView and hides the plain-text description and the placeholder view.
        bulletinWebView.setVisibility(View.VISIBLE);
        bulletins_details_desc.setVisibility(View.GONE);
        findViewById(R.id.bulletins_details_shimdesc).setVisibility(View.GONE);

        // >>>>Add attachments hyper links as buttons<<<<<//
        buttonLayout = (LinearLayout) findViewById(R.id.bulletins_button_layout);
        int padding = Utils.dipConverter(context, 10);
        if (newsItem.getAttachment() != null && newsItem.getAttachment().size() > 0) {
            buttonLayout.setVisibility(View.VISIBLE);
            // Clears rows added on an earlier resume so they are not duplicated; this only runs
            // when the item has at least one attachment.
            buttonLayout.removeAllViews();
            // A single LayoutParams object is shared by all rows: full width, wrapped height, with
            // right and bottom margins of 10dp.
            final LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LLParams.rightMargin = padding;
            LLParams.bottomMargin = padding;

            for (NewsItem.Attachment itemattach : newsItem.getAttachment()) {
                TextView texView = new TextView(context);
                texView.setLayoutParams(LLParams);
                texView.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_border_black));
                texView.setText(itemattach.getName());
                texView.setGravity(Gravity.START);
                texView.setTextColor(Color.BLACK);
                // The attachment URL is kept as the row's tag and read back in the click listener,
                // which opens URLWebViewAPI with it as "Url".
                texView.setTag(itemattach.getUrl());
                texView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // Vertical padding is a quarter of the horizontal padding, using integer division:
                // if dipConverter gives 30 px, the top and bottom get 7 px.
                texView.setPadding(padding, padding / 4, padding, padding / 4);
                texView.setOnClickListener(vButton -> {
                    String url = vButton.getTag().toString();
                    Intent intent = new Intent(context, URLWebViewAPI.class);
                    intent.putExtra("Url", url);
                    startActivity(intent);
                });
                buttonLayout.addView(texView);
            }
        }
/*
 Setting Bulletins Title, date and time; shown only if the header is enabled from config file.
 */
        TextView txtView = (TextView) findViewById(R.id.bulletins_details_title);
        txtView.setText(newsItem.getTitle());
        if (showHeader)
            txtView.setVisibility(View.VISIBLE);
        else
            txtView.setVisibility(View.GONE);
        TextView txtDate = (TextView) findViewById(R.id.bulletins_details_pubdate);
        if (showHeader)
            txtDate.setVisibility(View.VISIBLE);
        else
            txtDate.setVisibility(View.GONE);
        // The date text is set even when the header is hidden, so it is ready if showHeader
        // changes.
        txtDate.setText(getDateString(newsItem.getPubDate()));
        txtDate.setTextColor(Color.GRAY);
        TextView txtPubTimeView = (TextView) findViewById(R.id.bulletins_details_pubtime);
        // The time view is only filled when pubDate is non-null. If building the time string
        // throws, the exception is printed and the view keeps whatever it had.
        if (newsItem.getPubDate() != null) {
            try {
                if (showHeader)
                    txtPubTimeView.setVisibility(View.VISIBLE);
                else
                    txtPubTimeView.setVisibility(View.GONE);
                txtPubTimeView.setText(getAmPmTimeString(getTimeString(newsItem.getPubDate().trim())));
                txtPubTimeView.setTextColor(Color.GRAY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With accessibility on, the header views become focusable and a focus chain is set: from
        // the WebView, left and up go to the time view; from the title, they go to the share
        // button.
        if (ApplicationController.isAccessibilityEnabled()) {
            Utils.enableFocus(context, txtView);
            Utils.enableFocus(context, txtDate);
            Utils.enableFocus(context, txtPubTimeView);
            bulletinWebView.setNextFocusLeftId(R.id.bulletins_details_pubtime);
            bulletinWebView.setNextFocusUpId(R.id.bulletins_details_pubtime);
            txtView.setNextFocusLeftId(R.id.common_topbar_sharebutton);
            txtView.setNextFocusUpId(R.id.common_topbar_sharebutton);
            setFocusFlowRightToBB(bulletinWebView, R.id.bulletins_details_webview);
        }

    }

    @Override
    public void onFeedRetrevied(int status) {

    }

    @Override
    public ShareData getData() {
        String attachURL = "";
        StringBuilder str = new StringBuilder();

        ShareData item = new ShareData();
        // Each attachment URL is followed by a blank line, so two attachments give
        // "url1\n\nurl2\n\n".
        if (!(TextUtils.isEmpty(newsItem.getAttachment().toString()))) {
            for (NewsItem.Attachment objAttach : newsItem.getAttachment()) {
                attachURL = (objAttach.getUrl() + "\n\n");
                str.append(attachURL);
            }
        }
        item.setName(newsItem.getTitle());
        // The caption is the raw publication date string, not the formatted one shown on screen.
        item.setCaption(newsItem.getPubDate());
        if (!TextUtils.isEmpty(newsItem.getLink())) {
            item.setUrlResource(newsItem.getLink());
        }
        if (!TextUtils.isEmpty(newsItem.getImageURL())) {
            item.setUrlImgThumbnail((newsItem.getImageURL()));
        }
        // The Twitter message is the name shortened with a limit of 100 characters.
        item.setTwitterMessage(item.getShortenedName(MAX_NAME_LENGTH));

        //setting email body
        StringBuilder emailText = new StringBuilder();
        if (!TextUtils.isEmpty(item.getName())) {
            emailText.append(item.getName());
            emailText.append("\n\n");
        }
        // Jsoup reduces the HTML description to its visible text for the email body.
        String description = Jsoup.parse(newsItem.getDescription()).text();
        if (!TextUtils.isEmpty(description)) {
            emailText.append(description);
            emailText.append("\n\n");
        }
        if (!TextUtils.isEmpty(item.getUrlResource())) {
            emailText.append(item.getUrlResource());
            emailText.append("\n\n");
        }
        // The email body is built from the name, the plain description, the link and then an
        // "Attachment:" block. Each part is added only if non-empty and is followed by a blank
        // line.
        if (!TextUtils.isEmpty(str))
        {
          emailText.append("Attachment:\n");
          emailText.append(str);
        }

        item.setEmailBody(String.valueOf(emailText));
        item.setEmailSubject(item.getName());
        return item;
    }

    @Override
    public boolean isEmailEnabled() {
        // A channel is enabled only when its resource string equals "true" exactly; comparison is
        // case-sensitive, so "True" disables it.
        return this.getResources().getString(R.string.shareEmailEnabled).equals("true");
    }

    @Override
    public boolean isFacebookEnabled() {
        return this.getResources().getString(R.string.shareFacebookEnabled).equals("true");
    }

    @Override
    public boolean isSMSEnabled() {
        return this.getResources().getString(R.string.shareSMSEnabled).equals("true");
    }

    @Override
    public boolean isTwitterEnabled() {
        return this.getResources().getString(R.string.shareTwitterEnabled).equals("true");
    }

    @Override
    public String getDialogTitle() {
        return this.getResources().getString(R.string.shareArticleTitle);
    }

}
