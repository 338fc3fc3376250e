package com.talredex.Mirivex.XAthletics.Nuo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The athletic venues of the feed at the extra feedUrl; a venue opens the maps app with
 * directions to its address.
 * Feed: {"locations":[{"name":"","address":""}]}
 */
public class AthleticsDirections extends BaseFrameActivity implements OnGsonRetreivedListener {

    static class Directions {
        List<Location> locations;
    }

    static class Location {
        String name;
        String address;
    }

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentPane(listView);
        downloadFeed("AthleticsDirections", getIntent().getStringExtra("feedUrl"), Directions.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        final Directions directions = (Directions) model;
        if (!hasRows(directions == null ? null : directions.locations, httpStatus)) {
            return;
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Location location : directions.locations) {
            Map<String, String> row = new HashMap<>();
            row.put("title", location.name);
            row.put("detail", location.address);
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + Uri.encode(directions.locations.get(position).address)))));
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
