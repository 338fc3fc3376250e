/*
 * Downloads the hours feed named by the Url extra through downloadFeed, with this activity as the
 * listener, and fills a ListView with one two-line row per entry when the parsed HoursFeed reaches
 * onGsonReceived. If hasRows rejects the result, no adapter is set, and OK on the no-data dialog
 * closes the screen.
 */
package com.talredex.Mirivex.Library.Activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Opening hours from the sub-module's feed (extra Url), one row per day range.
 * Feed: {"hours":[{"day":"Monday - Friday","time":"8:00 AM - 10:00 PM"}]}
 */
public class LibraryHours extends BaseFrameActivity implements OnGsonRetreivedListener {

    /**
     * Gson target: its field name must match the feed's "hours" key.
     */
    static class HoursFeed {
        List<Hours> hours;
    }

    static class Hours {
        String day;
        String time;
    }

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentPane(listView);
        // The ListView is created and attached first, because the callback sets its adapter.
        downloadFeed("Hours", getIntent().getStringExtra("Url"), HoursFeed.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        HoursFeed feed = (HoursFeed) model;
        // A missing feed is passed on as a null list, so hasRows judges both a failed parse and an
        // empty list; feed.hours is iterated only past this check.
        if (!hasRows(feed == null ? null : feed.hours, httpStatus)) {
            return;
        }
        List<String> rows = new ArrayList<>();
        for (Hours hours : feed.hours) {
            // {"day":"Monday - Friday","time":"8:00 AM - 10:00 PM"} becomes "Monday - Friday\n8:00
            // AM - 10:00 PM".
            rows.add(hours.day + "\n" + hours.time);
        }
        // Reuses the links row layout, putting each text into its links_row_title view.
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.links_links_row, R.id.links_row_title, rows));
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
