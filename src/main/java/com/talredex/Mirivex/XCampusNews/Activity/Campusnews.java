package com.talredex.Mirivex.XCampusNews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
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
        progressBar.setVisibility(View.VISIBLE);
        new DownloadOrRetreiveTask(this, "News", null, "News", getIntent().getStringExtra("Url"), null,
                NewsFeed.class, false, this).execute();
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        progressBar.setVisibility(View.GONE);
        final NewsFeed feed = (NewsFeed) model;
        if (feed == null || feed.items == null || feed.items.isEmpty()) {
            showDialog(httpStatus == 200 ? 0 : 1);
            return;
        }
        List<String> rows = new ArrayList<>();
        for (Story story : feed.items) {
            String summary = story.description == null ? "" : Html.fromHtml(story.description).toString().trim();
            rows.add(story.title + "\n" + (story.pubDate == null ? "" : story.pubDate) + "\n" + summary);
        }
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.links_links_row, R.id.links_row_title, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Story story = feed.items.get(position);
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
