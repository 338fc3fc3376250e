/*
 * Lays out a row of tab buttons above a list, one button for each top-nav sub-module in the
 * intent. Each button calls load, which clears the list and has the base class's downloadFeed
 * parse that sub-module's feed into a Headlines object. onGsonReceived then fills a two-line list,
 * each title over its date, and a tapped headline opens its link in URLWebView. Without any
 * sub-modules the screen shows dialog 0 and loads nothing.
 */
package com.talredex.Mirivex.XAthletics.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.SubModuleConfig.Model.SubModuleData.SubModule;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Athletics headlines: one tab for each top-nav sub-module handed in (extra topNavModules), showing
 * the headlines of its feed URL, the first tab's at the start; a headline opens its link.
 * Feed: {"items":[{"title":"","pubDate":"","link":""}]}
 */
public class SportsHeadlines extends BaseFrameActivity implements OnGsonRetreivedListener {

    /**
     * Gson model of the feed; the field names must match the JSON keys items, title, pubDate and
     * link.
     */
    static class Headlines {
        List<Headline> items;
    }

    static class Headline {
        String title;
        String pubDate;
        String link;
    }

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(this);
        layout.addView(tabs);
        listView = new ListView(this);
        layout.addView(listView);
        setContentPane(layout);
        List<SubModule> topNav = getIntent().getParcelableArrayListExtra("topNavModules");
        if (topNav == null || topNav.isEmpty()) {
            showDialog(0);
            return;
        }
        for (final SubModule tab : topNav) {
            Button button = new Button(this);
            button.setText(tab.getTitle());
            // Each button captures its own tab, so a tap reloads that sub-module's feed.
            button.setOnClickListener(v -> load(tab));
            tabs.addView(button);
        }
        load(topNav.get(0));
    }

    private void load(SubModule tab) {
        // Clearing the list first keeps the previous tab's rows from showing while the new feed
        // loads.
        listView.setAdapter(null);
        // One cache key for each sub-module id, e.g. "SportsHeadlines_12", so each tab keeps its
        // own stored feed.
        downloadFeed("SportsHeadlines_" + tab.getSubModuleID(), tab.getFeedURL(), Headlines.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        final Headlines headlines = (Headlines) model;
        // When the model is null, hasRows is given a null list.
        if (!hasRows(headlines == null ? null : headlines.items, httpStatus)) {
            return;
        }
        List<String> titles = new ArrayList<>();
        List<String> dates = new ArrayList<>();
        for (Headline headline : headlines.items) {
            titles.add(headline.title);
            dates.add(headline.pubDate);
        }
        listView.setAdapter(Utils.twoLineAdapter(this, titles, dates));
        // The listener captures this headlines object, so positions always index the items the
        // rows were built from.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Headline headline = headlines.items.get(position);
            // A headline without a link does nothing when tapped; one with a link is shown under
            // its own title.
            if (!TextUtils.isEmpty(headline.link)) {
                startActivity(new Intent(this, URLWebView.class).putExtra("Link", headline.link).putExtra("Title", headline.title));
            }
        });
    }
}
