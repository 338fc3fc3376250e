/*
 * Shows the sports of the athletics category feed and opens a sport's schedule when one is tapped.
 * onCreate starts DownloadOrRetreiveTask with the shared parser and this screen as listener. The
 * task then calls onFeedRetrevied, which reads the parser's categories and fills the list. The
 * campus id from the intent both filters the feed and is passed on to the schedule screen.
 */
package com.talredex.Mirivex.XAthletics.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.XAthletics.Nuo.Activity.SportsSchedule;
import com.talredex.Mirivex.XAthletics.Parser.CategoryFeedParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The sports of the athletics category feed, for the landing's current campus (extra
 * athleticsCampusID) if any; a sport opens its schedule.
 */
public class Athletics extends BaseFrameActivity implements OnFeedRetreivedListener {

    /**
     * The task fills this instance and onFeedRetrevied reads it, so the parser handed to the task
     * must stay this same object.
     */
    private final CategoryFeedParser parser = new CategoryFeedParser();
    private ListView listView;
    private String campusId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentPane(listView);
        // May be null or empty when the landing has no campus; then no CampusId parameter is sent.
        campusId = getIntent().getStringExtra("athleticsCampusID");
        List<NameValuePair> args = new ArrayList<>();
        if (!TextUtils.isEmpty(campusId)) {
            // buildFeedUrl appends this after its own i parameter, giving for campus 7 a URL
            // ending in "?i=<instance>&CampusId=7".
            args.add(new BasicNameValuePair("CampusId", campusId));
        }
        progressBar.setVisibility(View.VISIBLE);
        // The cache key holds the campus id, so each campus keeps its own stored feed; with no
        // campus it is "AthleticsSports_null".
        new DownloadOrRetreiveTask(this, "AthleticsSports_" + campusId, null,
                Utils.buildFeedUrl(this, R.string.athleticsCategoryFeed, args), parser, false, this).execute();
    }

    @Override
    public void onFeedRetrevied(int status) {
        final List<CategoryFeedParser.Category> sports = parser.getCategories();
        // hasRows, from the base activity, judges the list and HTTP status; when it returns false
        // nothing is shown.
        if (!hasRows(sports, status)) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (CategoryFeedParser.Category sport : sports) {
            names.add(sport.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.links_links_row, R.id.links_row_title, names));
        // The position indexes sports directly because names was built from it in the same order.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, SportsSchedule.class)
                    .putExtra("SportID", sports.get(position).getSportID())
                    .putExtra("GameName", sports.get(position).getName())
                    .putExtra("Title", sports.get(position).getName());
            if (!TextUtils.isEmpty(campusId)) {
                intent.putExtra("athleticsCampusID", campusId);
            }
            startActivity(intent);
        });
    }

    /**
     * Leaving the no-data dialog also closes this screen.
     */
    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
