/*
 * Turns the bulletin feed's JSON text into a BulletinsData with Gson; parse must run before
 * getParsedData, which returns null until then.
 */
package com.talredex.Mirivex.Bulletins.Parser;

import android.content.Context;

import com.google.gson.Gson;
import com.talredex.Mirivex.Bulletins.Model.BulletinsData;
import com.talredex.Mirivex.FeedDownloader.FeedParser;

/** Reads the bulletin feed of a screen into a {@link BulletinsData}. */
public class BulletinFeedParser implements FeedParser {

    private BulletinsData parsedData;

    public BulletinFeedParser(Context context) {
    }

    @Override
    public void parse(String feed) {
        // Each parse replaces the kept result.
        parsedData = new Gson().fromJson(feed, BulletinsData.class);
    }

    @Override
    public BulletinsData getParsedData() {
        return parsedData;
    }
}
