/*
 * Fetches the athletics schedule feed and shows each game as two lines: the sport against the
 * opponent, then the date, the place and any result. onCreate builds the query from the SportID
 * and athleticsCampusID extras and adds each one only when it is non-empty. onGsonReceived turns
 * the parsed Schedule into the two adapter lists in feed order. No row reacts to taps.
 */
package com.talredex.Mirivex.XAthletics.Nuo.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The games of one sport (extra SportID), or of every sport when SportID is empty (the combined
 * schedule), at the campus of the extra athleticsCampusID if given.
 * Feed: {"games":[{"sport":"","date":"","opponent":"","location":"","result":""}]}
 */
public class SportsSchedule extends BaseFrameActivity implements OnGsonRetreivedListener {

    static class Schedule {
        List<Game> games;
    }

    static class Game {
        String sport;
        String date;
        String opponent;
        String location;
        String result;
    }

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentPane(listView);
        String sportId = getIntent().getStringExtra("SportID");
        String campusId = getIntent().getStringExtra("athleticsCampusID");
        List<NameValuePair> args = new ArrayList<>();
        // TextUtils.isEmpty treats null and "" alike, so either one leaves SportID out of the
        // query. The class doc describes that case as the combined schedule of every sport.
        if (!TextUtils.isEmpty(sportId)) {
            args.add(new BasicNameValuePair("SportID", sportId));
        }
        // The campus is filtered the same way: a missing or empty athleticsCampusID sends no
        // CampusId parameter.
        if (!TextUtils.isEmpty(campusId)) {
            args.add(new BasicNameValuePair("CampusId", campusId));
        }
        downloadFeed("SportsSchedule", Utils.buildFeedUrl(this, R.string.athleticsScheduleFeed, args), Schedule.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        Schedule schedule = (Schedule) model;
        if (!hasRows(schedule == null ? null : schedule.games, httpStatus)) {
            return;
        }
        List<String> matches = new ArrayList<>();
        List<String> details = new ArrayList<>();
        for (Game game : schedule.games) {
            matches.add(game.sport + " vs. " + game.opponent);
            // The result part is added only when it is set. Date "Sat", location "Field" and
            // result "W 3-1" give "Sat · Field · W 3-1", and an empty result gives "Sat · Field".
            details.add(game.date + " · " + game.location + (TextUtils.isEmpty(game.result) ? "" : " · " + game.result));
        }
        listView.setAdapter(Utils.twoLineAdapter(this, matches, details));
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
