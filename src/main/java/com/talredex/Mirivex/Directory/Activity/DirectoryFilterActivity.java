/*
 * Lets the user pick a directory category and hands it back to the caller. onCreate wires up the
 * tap handler and starts a DownloadOrRetreiveTask for the directory feed, with the module id and
 * the optional user name. onFeedRetrevied then rebuilds tagnames with the All label first and the
 * parsed categories after it. Row 0 is therefore All and returns no tag name, and every other row
 * maps straight into tagnames.
 */
package com.talredex.Mirivex.Directory.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.Directory.Model.Category;
import com.talredex.Mirivex.Directory.Parser.DirectoryFeedParser;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The directory's Filters screen: lists the categories (tags) of the user's directory, and "All". The chosen one goes
 * back to the directory as the result "tagname" (none for All), with the "username" it was given.
 */
public class DirectoryFilterActivity extends BaseFrameActivity implements OnFeedRetreivedListener {

    /**
     * Filled by the download task and read in onFeedRetrevied.
     */
    private final DirectoryFeedParser feedParser = new DirectoryFeedParser();
    /**
     * Row labels. Index 0 is the All label, so category i sits at index i+1.
     */
    private final List<String> tagnames = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.directory_filter_layout);
        String title = getIntent().getStringExtra("Title");
        setActivityTitle(title != null ? title : getString(R.string.filters));
        listView = (ListView) findViewById(R.id.listView_Groups);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            // For example, tapping the third row returns tagnames.get(2), which is the second
            // category, while row 0 sends null.
            result.putExtra("tagname", position == 0 ? null : tagnames.get(position));
            result.putExtra("username", getIntent().getStringExtra("username"));
            setResult(RESULT_OK, result);
            finish();
        });
        // Falls back to 15 when the caller gives no module id.
        String mid = String.valueOf(getIntent().getIntExtra("ModuleID", 15));
        List<NameValuePair> params = new ArrayList<>();
        if (getIntent().getStringExtra("username") != null) {
            params.add(new BasicNameValuePair("username", getIntent().getStringExtra("username")));
        }
        params.add(new BasicNameValuePair("mid", mid));
        progressBar.setVisibility(View.VISIBLE);
        // The cache key includes mid, so each module's filter feed is stored separately.
        new DownloadOrRetreiveTask(this, "DirectoryFilter_" + mid, null,
                Utils.buildFeedUrl(this, R.string.directoryFeed, params), feedParser, true, this).execute();
    }

    @Override
    public void onFeedRetrevied(int httpStatus) {
        progressBar.setVisibility(View.GONE);
        // Any status other than 200 shows dialog 1 and leaves the list empty.
        if (httpStatus != 200) {
            showDialog(1);
            return;
        }
        // Clearing first keeps a repeated callback from adding the same rows twice.
        tagnames.clear();
        tagnames.add(getString(R.string.directory_filter_all));
        for (Category category : feedParser.getCategories()) {
            tagnames.add(category.getTagname());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, tagnames));
    }
}
