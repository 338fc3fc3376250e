package com.talredex.Mirivex.SubModuleConfig.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Contact.Activity.ContactFormActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData;
import com.talredex.Mirivex.SubModuleConfig.Parser.SubModuleFeedParser;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A framed landing screen whose rows are the sub-modules of its module: it reads the extra
 * ModuleID (else the default param), downloads that module's sub-module config (of the campus
 * set by setCampusId, if any) and hands it to setList. The config is downloaded again when
 * feedParser is set to null, and shown again on each later onFeedRetrevied.
 */
public abstract class AbstractFramedSubModule extends BaseFrameActivity implements OnFeedRetreivedListener {

    protected int moduleID;
    protected String title;
    protected SubModuleFeedParser feedParser;
    private String campusId;
    /**
     * True from the start of a download until the latest download answers.
     */
    private boolean loading;

    protected abstract void setList(SubModuleData data);

    protected abstract String getDefaultTitle();

    protected abstract String getDefaultParam();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // A ModuleID extra wins whenever present; otherwise getDefaultParam must be a decimal int,
        // or parseInt throws during onCreate.
        moduleID = extras != null && extras.containsKey("ModuleID") ? extras.getInt("ModuleID")
                : Integer.parseInt(getDefaultParam());
        // The Title extra is used only when it is a non-null string.
        title = extras != null && extras.getString("Title") != null ? extras.getString("Title") : getDefaultTitle();
        setActivityTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once a parser is set, coming back to the screen doesn't download again.
        if (feedParser == null) {
            retrieveSubModules();
        }
    }

    /** Another feed of the screen has arrived: the sub-modules are downloaded if there are none, else shown again. */
    @Override
    public void onFeedRetrevied(int status) {
        if (feedParser == null) {
            retrieveSubModules();
        } else if (!loading && feedParser.getData() != null) {
            setList(feedParser.getData());
        }
    }

    private void retrieveSubModules() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", String.valueOf(moduleID)));
        // A null or empty campus sends no CampusId.
        if (!TextUtils.isEmpty(campusId)) {
            params.add(new BasicNameValuePair("CampusId", campusId));
        }
        final SubModuleFeedParser parser = new SubModuleFeedParser();
        // Set before the download, so its callback can tell whether it is still the latest and
        // onResume doesn't start another.
        feedParser = parser;
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        // The cache key holds module and campus: module 12 with campus 3 gives "SubModules_12_3",
        // and with no campus "SubModules_12".
        new DownloadOrRetreiveTask(this, "SubModules_" + moduleID + (campusId == null ? "" : "_" + campusId), null,
                Utils.buildFeedUrl(this, R.string.subModuleFeed, params), parser, false,
                status -> {
                    if (parser != feedParser) {
                        return; // a newer download (another campus) took over
                    }
                    // Only the latest download clears loading.
                    loading = false;
                    if (status == 200 && parser.getData() != null) {
                        // Only the failure branch hides the progress bar here.
                        setList(parser.getData());
                    } else {
                        progressBar.setVisibility(View.GONE);
                        showDialog(1);
                    }
                }).execute();
    }

    /** OK on the load-error dialog closes the screen. */
    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }

    /** The screen of a row with no screen of its own: a contact form, else its feed URL in the browser (external) or in the app. */
    protected Intent parseItemClick(SubModuleData.SubModule subModule) {
        Intent intent;
        // Any identifier containing "contact" opens the form, checked before isExternal, so even
        // an external contact row gets the form.
        if (subModule.getCodeIdentifier().contains("contact")) {
            intent = new Intent(this, ContactFormActivity.class).putExtra("Url", subModule.getFeedURL());
        } else if (subModule.isExternal()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(subModule.getFeedURL()));
        } else {
            intent = new Intent(this, URLWebView.class).putExtra("Link", subModule.getFeedURL());
        }
        // Every intent gets the row's title, including the browser one.
        return intent.putExtra("Title", subModule.getTitle());
    }

    /** Whether the URL names a PDF document (its path ends in .pdf; in any case unless caseSensitive). */
    protected boolean isPdf(String url, boolean caseSensitive) {
        String path = url == null ? null : Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the device language.
        return (caseSensitive ? path : path.toLowerCase(Locale.ROOT)).endsWith(".pdf");
    }

    /** The campus whose sub-modules the next download asks for. */
    protected void setCampusId(String campusId) {
        // Starts no download; it applies when retrieveSubModules next runs.
        this.campusId = campusId;
    }

    /** The icon of a row before its own: the links icon. */
    protected int getDefaultIcon(int codeSegmentID) {
        // The same icon for every codeSegmentID.
        return R.drawable.linksicon;
    }

    /** Links the two views as a focus chain. */
    public void getFocusFlowToContent(int fromId, int toId) {
        // Passes the two ids to the array form, in order.
        getFocusFlowToContent(new int[]{fromId, toId});
    }
}
