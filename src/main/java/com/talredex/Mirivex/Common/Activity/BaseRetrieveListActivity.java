package com.talredex.Mirivex.Common.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;

/**
 * A framed screen that shows a feed as a list: the subclass fetches its feed in retreiveFeed(),
 * fills {@link #listView} in setList() and handles row taps in onListItemClick(). The text view
 * "empty" shows a message in place of the list. The scroll position is kept while the user
 * visits another screen and restored by setListPositon().
 */
public abstract class BaseRetrieveListActivity extends BaseFrameActivity implements OnFeedRetreivedListener {

    protected ListView listView;

    protected DownloadOrRetreiveTask downloadTask;

    private int listPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.common_retrievelist_main);
        listView = (ListView) findViewById(R.id.common_retrievelist_list);
        // Every row tap is routed to onListItemClick, with the list as the first argument.
        listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(listView, view, position, id));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Taken on every pause, so the latest position wins.
        listPosition = listView.getFirstVisiblePosition();
    }

    protected abstract void retreiveFeed();

    protected abstract void setList();

    /**
     * Rows do nothing unless a subclass overrides this.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    /** Scrolls the list back to where it was when the user left the screen. */
    protected void setListPositon() {
        // A reload may leave fewer rows, so a saved position past the end is ignored. Before any
        // pause the position is 0.
        if (listPosition < listView.getCount())
            listView.setSelection(listPosition);
    }

    protected void setText(int title) {
        // title is a string resource id.
        setActivityTitle(getString(title));
    }

    protected void setText(String title) {
        setActivityTitle(title);
    }
}
