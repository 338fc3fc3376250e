/*
 * Downloads the venue feed named by the feedUrl extra, lists each venue as its name over its
 * address, and sends a tapped venue's address to a maps app. onCreate puts an empty ListView in
 * the frame and starts the download, and onGsonReceived fills the list once the feed is parsed
 * into Directions. The click handler reads directions.locations by row position, so the two
 * adapter lists must keep the feed's order.
 */
package com.talredex.Mirivex.XAthletics.Nuo.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.Utils.Utils;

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
        downloadFeed("AthleticsDirections", getIntent().getStringExtra("feedUrl"), Directions.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        final Directions directions = (Directions) model;
        // A null model is passed on as a null list, so no field is read from null. When hasRows
        // returns false, the list stays empty.
        if (!hasRows(directions == null ? null : directions.locations, httpStatus)) {
            return;
        }
        List<String> names = new ArrayList<>();
        List<String> addresses = new ArrayList<>();
        for (Location location : directions.locations) {
            names.add(location.name);
            addresses.add(location.address);
        }
        listView.setAdapter(Utils.twoLineAdapter(this, names, addresses));
        // A geo URI with 0,0 and a q query asks a maps app to search for the address. Uri.encode
        // escapes it, so "1 Main St" becomes q=1%20Main%20St.
        listView.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + Uri.encode(directions.locations.get(position).address)))));
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
