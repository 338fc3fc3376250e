/*
 * Shows titled entries downloaded as JSON and opens a tapped entry's link in a web view. onCreate
 * picks the source address. downloadFeed maps the reply into ReferenceFeed, and onGsonReceived
 * builds one text row per item. The click handler keeps the same feed object, so a row position
 * finds its item directly. When there is nothing to show, dismissing the no-data dialog closes the
 * screen.
 */
package com.talredex.Mirivex.Course.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of references (courses, help topics) from a feed: the extra "feed" (a feed string
 * resource, asked with ModuleID as mid), else the extra Url. A row with a link opens it.
 * Feed: {"items":[{"title":"","description":"","link":""}]}
 */
public class CourseList extends BaseFrameActivity implements OnGsonRetreivedListener {

    /**
     * Gson fills these fields by name, so they must match the JSON keys.
     */
    static class ReferenceFeed {
        List<Reference> items;
    }

    static class Reference {
        String title;
        String description;
        String link;
    }

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentPane(listView);
        // A non-zero feed resource wins over the Url extra. With neither one, url stays null.
        int feed = getIntent().getIntExtra("feed", 0);
        String url = getIntent().getStringExtra("Url");
        if (feed != 0) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("mid", String.valueOf(getIntent().getIntExtra("ModuleID", 0))));
            url = Utils.buildFeedUrl(this, feed, params);
        }
        downloadFeed("References", url, ReferenceFeed.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        final ReferenceFeed feed = (ReferenceFeed) model;
        // A null feed is passed on as null items, so hasRows sees a failed parse and a missing
        // list the same way.
        if (!hasRows(feed == null ? null : feed.items, httpStatus)) {
            return;
        }
        List<String> rows = new ArrayList<>();
        for (Reference reference : feed.items) {
            // The description goes on a second line only when it has text. For example, title
            // "Math" with description "" gives the row "Math".
            rows.add(TextUtils.isEmpty(reference.description) ? reference.title : reference.title + "\n" + reference.description);
        }
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.links_links_row, R.id.links_row_title, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Rows follow the order of feed.items, so the position indexes it directly.
            Reference reference = feed.items.get(position);
            // Tapping a row that has no link does nothing.
            if (!TextUtils.isEmpty(reference.link)) {
                startActivity(new Intent(this, URLWebView.class).putExtra("Link", reference.link)
                        .putExtra("Title", reference.title));
            }
        });
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        // Leaves the screen once the no-data dialog is dismissed, rather than showing an empty
        // list.
        finish();
    }
}
