package com.talredex.Mirivex.XAthletics.Nuo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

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
        progressBar.setVisibility(View.VISIBLE);
        new DownloadOrRetreiveTask(this, "AthleticsDirections", null, "AthleticsDirections",
                getIntent().getStringExtra("feedUrl"), null, Directions.class, false, this).execute();
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        progressBar.setVisibility(View.GONE);
        final Directions directions = (Directions) model;
        if (directions == null || directions.locations == null || directions.locations.isEmpty()) {
            showDialog(httpStatus == 200 ? 0 : 1);
            return;
        }
        List<String> rows = new ArrayList<>();
        for (Location location : directions.locations) {
            rows.add(location.name + "\n" + location.address);
        }
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.links_links_row, R.id.links_row_title, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + Uri.encode(directions.locations.get(position).address)))));
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
