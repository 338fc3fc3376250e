/*
 * Builds the names in the order of the campus list, so a tapped row's position picks the matching
 * Campus. The choice is written to preferences before the result code is set and the screen
 * finishes, so the caller can read the id as soon as it gets the result.
 */
package com.talredex.Mirivex.XAthletics.Activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.XAthletics.Model.Campus;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the campuses handed in (extra "campuses"); the one tapped is kept in prefs u360prefs as
 * athleticsCampusID and the screen closes with result code 1001, which the athletics landing reads.
 */
public class AthleticsCampusChooser extends BaseFrameActivity {

    /**
     * Not RESULT_OK: a caller has to compare the result code with 1001.
     */
    private static final int RESULT_CAMPUS_CHOSEN = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle("Campuses");
        // The extra must be present, since the loop below reads from this list.
        final List<Campus> campuses = getIntent().getParcelableArrayListExtra("campuses");
        List<String> names = new ArrayList<>();
        for (Campus campus : campuses) {
            names.add(campus.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.links_links_row, R.id.links_row_title, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // apply updates the in-memory preferences at once, so the landing reading
            // athleticsCampusID after this result gets the new id.
            getSharedPreferences("u360prefs", Context.MODE_PRIVATE).edit()
                    .putString("athleticsCampusID", campuses.get(position).getCampusID()).apply();
            setResult(RESULT_CAMPUS_CHOSEN);
            finish();
        });
        setContentPane(listView);
    }
}
