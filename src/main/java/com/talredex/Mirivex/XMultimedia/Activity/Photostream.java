/*
 * Shows a stream of photos or videos as a grid of titled thumbnails and opens a tapped item's link
 * in URLWebView. onCreate sizes the grid, picks the feed URL and starts the download.
 * onGsonReceived maps each parsed Photo to a CurvedListItem for GridViewAdapter and installs a
 * click handler that reads feed.photos by position. Both lists keep the feed's order, so a grid
 * position names the photo shown there.
 */
package com.talredex.Mirivex.XMultimedia.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.UI.CurvedList.CurvedListItem;
import com.talredex.Mirivex.UI.GridViewAdapter;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo or video stream as a grid of thumbnails with titles, from the extra Url, else the
 * photostream feed of ModuleID and SubModuleID; a tapped one opens its link.
 * Feed: {"photos":[{"title":"","thumbnail":"","link":""}]}
 */
public class Photostream extends BaseFrameActivity implements OnGsonRetreivedListener {

    static class PhotoFeed {
        List<Photo> photos;
    }

    static class Photo {
        String title;
        String thumbnail;
        String link;
    }

    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gridView = new GridView(this);
        // AUTO_FIT with a 96dp column width fits as many columns as the width allows. For example,
        // a 360dp-wide screen gets three columns, because four would need 384dp, ignoring spacing.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(Utils.dipConverter(this, 96));
        setContentPane(gridView);
        String url = getIntent().getStringExtra("Url");
        // An explicit Url takes precedence. Only when that extra is absent is the URL built from
        // the module ids.
        if (url == null) {
            List<NameValuePair> params = new ArrayList<>();
            // A missing ModuleID or SubModuleID extra defaults to 0, so that parameter is then
            // sent as "0".
            params.add(new BasicNameValuePair("mid", String.valueOf(getIntent().getIntExtra("ModuleID", 0))));
            params.add(new BasicNameValuePair("smid", String.valueOf(getIntent().getIntExtra("SubModuleID", 0))));
            url = Utils.buildFeedUrl(this, R.string.photostreamFeed, params);
        }
        downloadFeed("Photos", url, PhotoFeed.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        final PhotoFeed feed = (PhotoFeed) model;
        if (!hasRows(feed == null ? null : feed.photos, httpStatus)) {
            return;
        }
        List<CurvedListItem> items = new ArrayList<>();
        for (Photo photo : feed.photos) {
            CurvedListItem item = new CurvedListItem();
            item.setTitle(photo.title);
            item.setImageURL(photo.thumbnail);
            items.add(item);
        }
        // Grid item text is drawn in the alumniGridTextColor colour through the ui_gridview_item
        // layout.
        gridView.setAdapter(new GridViewAdapter(this, R.layout.ui_gridview_item, getColor(R.color.alumniGridTextColor), items));
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Photo photo = feed.photos.get(position);
            // The photo's title becomes the viewer's Title extra, and its link becomes the Link
            // extra.
            startActivity(new Intent(this, URLWebView.class).putExtra("Link", photo.link).putExtra("Title", photo.title));
        });
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
