/*
 * Downloads the news feed named by the Url extra and lists each story as one text row of title,
 * date and summary. Tapping a story that has a link opens it in URLWebView under the story's
 * title. onGsonReceived builds the rows and the click handler from the same parsed NewsFeed, so
 * row positions index feed.items directly.
 */
package com.talredex.Mirivex.XCampusNews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * News from the sub-module's feed (extra Url): title, date and summary; a story opens its link.
 * Feed: {"items":[{"title":"","pubDate":"","description":"(HTML)","link":""}]}
 */
public class Campusnews extends BaseFrameActivity implements OnGsonRetreivedListener {

    static class NewsFeed {
        List<Story> items;
    }

    static class Story {
        String title;
        String pubDate;
        String description;
        String link;
    }

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentPane(listView);
        downloadFeed("News", getIntent().getStringExtra("Url"), NewsFeed.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        final NewsFeed feed = (NewsFeed) model;
        if (!hasRows(feed == null ? null : feed.items, httpStatus)) {
            return;
        }
        List<String> rows = new ArrayList<>();
        for (Story story : feed.items) {
            // Title, date and summary go on three lines of one string. A missing date leaves the
            // middle line empty, and the HTML description passes through Utils.getContentString
            // first.
            rows.add(story.title + "\n" + (story.pubDate == null ? "" : story.pubDate) + "\n" + Utils.getContentString(story.description));
        }
        // Each row string fills the links_row_title view of the links row layout.
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.links_links_row, R.id.links_row_title, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Story story = feed.items.get(position);
            // A story whose link is null or empty ignores the tap.
            if (!TextUtils.isEmpty(story.link)) {
                startActivity(new Intent(this, URLWebView.class).putExtra("Link", story.link).putExtra("Title", story.title));
            }
        });
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
