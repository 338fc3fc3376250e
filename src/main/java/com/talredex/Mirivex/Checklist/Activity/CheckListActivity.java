/*
 * Downloads a checklist feed and shows each step's title as a checkable row. Which rows are ticked
 * is restored from a saved set of step ids. Each tap rewrites that whole set from the list's
 * current check states, so the saved state always matches the last tap. The module and sub-module
 * numbers form the preference key, so each checklist keeps its own ticks.
 */
package com.talredex.Mirivex.Checklist.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A checklist from the sub-module's feed (extra Url): tapping a step checks or unchecks it, and
 * the checked steps are kept (prefs "checklist", per ModuleID and SubModuleID).
 * Feed: {"items":[{"id":"","title":""}]}
 */
public class CheckListActivity extends BaseFrameActivity implements OnGsonRetreivedListener {

    static class CheckListFeed {
        List<Step> items;
    }

    static class Step {
        String id;
        String title;
    }

    private ListView listView;
    private SharedPreferences checked;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setContentPane(listView);
        checked = getSharedPreferences("checklist", MODE_PRIVATE);
        // For example, ModuleID 5 and SubModuleID 2 give the key "5_2"; a missing extra counts as
        // 0.
        key = getIntent().getIntExtra("ModuleID", 0) + "_" + getIntent().getIntExtra("SubModuleID", 0);
        downloadFeed("CheckList", getIntent().getStringExtra("Url"), CheckListFeed.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        final CheckListFeed feed = (CheckListFeed) model;
        // A null feed is passed on as a null step list instead of being read; when hasRows returns
        // false, no list is built.
        if (!hasRows(feed == null ? null : feed.items, httpStatus)) {
            return;
        }
        List<String> titles = new ArrayList<>();
        for (Step step : feed.items) {
            titles.add(step.title);
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        // Saved ids, not positions, decide the ticks, so a step keeps its tick if the feed
        // reorders the steps, and saved ids that are no longer in the feed are ignored.
        Set<String> done = checked.getStringSet(key, new HashSet<>());
        for (int i = 0; i < feed.items.size(); i++) {
            listView.setItemChecked(i, done.contains(feed.items.get(i).id));
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A fresh set is stored each time because the set that getStringSet returns must not
            // be modified.
            Set<String> steps = new HashSet<>();
            for (int i = 0; i < feed.items.size(); i++) {
                if (listView.isItemChecked(i)) {
                    steps.add(feed.items.get(i).id);
                }
            }
            checked.edit().putStringSet(key, steps).apply();
        });
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
