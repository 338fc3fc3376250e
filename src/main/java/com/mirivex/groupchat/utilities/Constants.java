package com.mirivex.groupchat.utilities;

import android.content.Context;

import com.mirivex.groupchat.mvp.DataManager;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Values shared by the group chat screens.
 */
public class Constants {

    /** Id of the signed-in group chat user (DataManager "key_uid"); null while no user is signed in. */
    public static String GroupUID = loadGroupUID();

    /** Size in pixels of a large profile or group picture. */
    public static int bigProfile = 240;

    /** Reads the signed-in user's id again from DataManager "key_uid" into GroupUID, and returns it. */
    public static String loadGroupUID() {
        GroupUID = DataManager.getInstance().getString("key_uid", null);
        return GroupUID;
    }

    /** URL of a group chat feed: baseFeedUrl + feed_version + "/" + the feed's path. */
    public static String buildFeedUrl(Context context, int feedRes) {
        return context.getString(R.string.baseFeedUrl) + context.getString(R.string.feed_version) + "/"
                + context.getString(feedRes);
    }

    /** URL of a group chat feed with the parameters as its query string. */
    public static String buildFeedUrl(Context context, int feedRes, ArrayList<NameValuePair> params) {
        return buildFeedUrl(context, feedRes) + "?" + Utils.encodePostBody(params);
    }

    /** Text as it is sent to the server (encode true: UTF-8 url-encoded, so emoji and line breaks pass) or read back (false). */
    public static String getEncodedValue(String value, boolean encode) {
        try {
            return encode ? URLEncoder.encode(value, "UTF-8") : URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
