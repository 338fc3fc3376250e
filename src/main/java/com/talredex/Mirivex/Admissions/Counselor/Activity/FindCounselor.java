/*
 * Shows counselors in a three-column grid. onCreate hands the shown list to the adapter, builds
 * the feed URL when there is no Url extra, and starts the download. onGsonReceived adds the feed's
 * counselors to the full list. showMatches fills shown again from that list whenever the feed
 * arrives or the search text changes, then notifies the adapter.
 */
package com.talredex.Mirivex.Admissions.Counselor.Activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.Admissions.Adapter.CounselorGridAdapter;
import com.talredex.Mirivex.Admissions.Counselor.Model.Counselor;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The counselors of a module as a grid from the counselor feed (extra Url, else the counselor feed
 * of ModuleID and SubModuleID); typing in the search field finds them by name.
 * Feed: {"counselors":[{"fullName":"","imgThumbnail":"","iServGUID":""}]}
 */
public class FindCounselor extends BaseFrameActivity implements OnGsonRetreivedListener {

    /**
     * Gson fills this from the feed; counselors stays null when the reply has no such array.
     */
    static class CounselorFeed {
        List<Counselor> counselors;
    }

    /**
     * Every counselor the feed delivered. It is the source the filter reads from and is never
     * displayed directly.
     */
    private final List<Counselor> counselors = new ArrayList<>();
    /**
     * Counselors that match the search; this is the list the grid adapter displays.
     */
    private final ArrayList<Counselor> shown = new ArrayList<>();
    private RecyclerView grid;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.admissions_counselor_findcounselor);
        // Defaults to 22, the Admissions module; the value also goes to the adapter and into the
        // download's name.
        int moduleId = getIntent().getIntExtra("ModuleID", 22);
        grid = findViewById(R.id.admissions_findcounselor_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(new CounselorGridAdapter(this, shown, moduleId));
        searchText = findViewById(R.id.admissions_findcounselor_searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showMatches();
            }
        });

        String url = getIntent().getStringExtra("Url");
        if (url == null) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("mid", String.valueOf(moduleId)));
            params.add(new BasicNameValuePair("smid", String.valueOf(getIntent().getIntExtra("SubModuleID", 0))));
            // Sends mid and smid as the feed's parameters; with no extras, these are mid 22 and
            // smid 0.
            url = Utils.buildFeedUrl(this, R.string.counselorFeed, params);
        }
        downloadFeed("Counselors_" + moduleId, url, CounselorFeed.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        CounselorFeed feed = (CounselorFeed) model;
        // When hasRows rejects the list or status, nothing is added and the grid stays as it was.
        if (!hasRows(feed == null ? null : feed.counselors, httpStatus)) {
            return;
        }
        // Rows are appended, not swapped in, so a later delivery adds its rows after those already
        // held.
        counselors.addAll(feed.counselors);
        showMatches();
    }

    /** Shows the counselors whose name holds the search text. */
    private void showMatches() {
        // Both sides are lower-cased with Locale.ROOT, so matching ignores case whatever the
        // device language; empty text matches every named counselor.
        String find = searchText.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Counselor counselor : counselors) {
            // A counselor without a name is never shown, even when the search is empty; "ann"
            // matches "Joanne Lee".
            if (counselor.getFullName() != null && counselor.getFullName().toLowerCase(Locale.ROOT).contains(find)) {
                shown.add(counselor);
            }
        }
        grid.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        // Confirming the no-data dialog closes the screen.
        finish();
    }
}
