/*
 * Shows a category picker built straight from the calling intent's list of strings, with no
 * download, and hands the tapped row's text back to the caller.
 */
package com.talredex.Mirivex.Bulletins.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseRetrieveListActivity;
import com.talredex.Mirivex.R;

/** Lists the bulletin categories of the extra "categories"; the tapped one is returned as "filterBy". */
public class BulletinsCategories extends BaseRetrieveListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setText(R.string.categories);
        retreiveFeed();
    }

    @Override
    protected void retreiveFeed() {
        // Nothing is downloaded here, so the list is filled at once during onCreate.
        setList();
    }

    @Override
    protected void setList() {
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.links_links_row, R.id.links_row_title,
                getIntent().getStringArrayListExtra("categories")));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds the extra's strings, so the row item casts to String.
        setResult(RESULT_OK, new Intent().putExtra("filterBy", (String) l.getItemAtPosition(position)));
        finish();
    }

    /**
     * Left empty because no download starts, so no feed result arrives.
     */
    @Override
    public void onFeedRetrevied(int status) {
    }
}
