package com.talredex.Mirivex.Calendar.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talredex.Mirivex.Calendar.CalendarFeedRetreivedListener;
import com.talredex.Mirivex.Calendar.Model.Event;
import com.talredex.Mirivex.Calendar.Model.EventMetadata;
import com.talredex.Mirivex.District.Activity.SchoolDataReader;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Reads a module's events feed (string calendarFeed) a page at a time: the events from a day on
 * (parameters mid, page, date "yyyy-MM-dd", and category when one is chosen, schools when the
 * district's schools are), or those matching a search text. Remembers the last page read.
 */
public class RetrieveEvent {

    /**
     * The feed's dates must match this format, or Gson throws and the page counts as failed. One
     * instance is shared by every task.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    private final Context context;
    private final String moduleId;
    private final String categoryId;
    /**
     * Written both by retreiveEvents on the caller's thread and by onPostExecute on the main
     * thread.
     */
    private int currentPageCount;

    public RetrieveEvent(Context context, String moduleId, String categoryId) {
        this.context = context;
        this.moduleId = moduleId;
        this.categoryId = categoryId;
    }

    /** The page last read (0 before any). */
    public int getCurrentPageCount() {
        return currentPageCount;
    }

    /** Reads a page of events from the day of date on, and tells the listener on the main thread. */
    public void retreiveEventsAsync(Date date, int page, CalendarFeedRetreivedListener listener) {
        // THREAD_POOL_EXECUTOR lets this download run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new FeedTask(buildUrl(date, page, null), page, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Reads the first page of the events from today on that match the text. */
    public void searchEvents(String text, CalendarFeedRetreivedListener listener) {
        // A search always starts from today at page 1. The chosen category and schools still
        // narrow it.
        new FeedTask(buildUrl(new Date(), 1, text), 1, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads a page of events into out, on the calling thread. Returns whether more pages follow
     * (false also when the feed could not be had).
     */
    public boolean retreiveEvents(Date date, int page, List<Event> out) {
        try {
            EventMetadata feed = download(buildUrl(date, page, null));
            out.addAll(feed.getEvents());
            // Recorded only after a successful read, so a failed page leaves the last good one.
            currentPageCount = page;
            // Page 2 of 3 gives true and page 3 gives false. A feed without totalPages (0) gives
            // false.
            return page < feed.getTotalPages();
        } catch (Exception e) {
            // Any failure ends paging instead of throwing, including a bad HTTP status, an empty
            // reply or unreadable JSON.
            Timber.w("Events page %d: %s", page, e);
            return false;
        }
    }

    private String buildUrl(Date date, int page, String search) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mid", moduleId));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        // Locale.US keeps ASCII digits whatever the device locale. The formatter is new per call
        // because SimpleDateFormat is not thread-safe. The day is taken in the device time zone.
        params.add(new BasicNameValuePair("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)));
        if (!TextUtils.isEmpty(categoryId)) {
            params.add(new BasicNameValuePair("category", categoryId));
        }
        // null when no school filter applies; then no parameter is added.
        BasicNameValuePair schools = SchoolDataReader.getSchoolFeedParms(context, moduleId);
        if (schools != null) {
            params.add(schools);
        }
        if (search != null) {
            // null means a date listing. An empty search text still adds the parameter.
            params.add(new BasicNameValuePair("search", search));
        }
        return Utils.buildFeedUrl(context, R.string.calendarFeed, params);
    }

    private static EventMetadata download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            // Any status but 200 is treated as a failure, including other 2xx codes.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                EventMetadata feed = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), EventMetadata.class);
                // Gson gives null for an empty body, so this turns it into an IOException.
                if (feed == null) {
                    throw new IOException(url + ": empty reply");
                }
                return feed;
            }
        } finally {
            // Releases the connection on every path, including a failed status or parse.
            connection.disconnect();
        }
    }

    /** Downloads one page off the main thread and tells the listener how it went. */
    private class FeedTask extends AsyncTask<Void, Void, EventMetadata> {
        private final String url;
        private final int page;
        private final CalendarFeedRetreivedListener listener;
        private String error;

        FeedTask(String url, int page, CalendarFeedRetreivedListener listener) {
            this.url = url;
            this.page = page;
            this.listener = listener;
        }

        @Override
        protected EventMetadata doInBackground(Void... voids) {
            try {
                return download(url);
            } catch (Exception e) {
                // valueOf keeps the text non-null ("null") for exceptions without a message.
                error = String.valueOf(e.getMessage());
                Timber.w("Events feed: %s", error);
                return null;
            }
        }

        @Override
        protected void onPostExecute(EventMetadata feed) {
            // null means the download failed, and error was set in doInBackground.
            if (feed == null) {
                listener.onError(error);
            } else if (feed.getEvents().isEmpty()) {
                listener.onFeedEmpty();
            } else {
                // Set only for a page with events, so an empty or failed page leaves the count
                // where it was.
                currentPageCount = page;
                listener.onDataRetreived(feed, feed.getEvents(), feed.getCategories());
            }
        }
    }
}
