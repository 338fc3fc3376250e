/*
 * Stand-in for the outside library class com.commonsware.cwac.adapter.EndlessAdapter (cwac-endless), which no
 * package registry here serves. Written from its callers: it wraps a list adapter and adds a trailing pending row;
 * when the list shows that row, cacheInBackground() runs on a background thread (it fetches the next page and tells
 * whether more may follow), then appendCachedData() runs on the main thread to add the fetched rows to the wrapped
 * adapter. A failure goes to onException(), whose answer tells whether to keep the pending row.
 * Compiled with the app's main code (stubs/cwac is a main source root).
 */
package com.commonsware.cwac.adapter;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private View pendingView;
    private boolean keepOnAppending = true;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /** Fetches the next rows off the main thread; true while more may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Adds the rows fetched by cacheInBackground to the wrapped adapter (main thread). */
    protected abstract void appendCachedData();

    /** The row shown while the next rows load. */
    protected abstract View getPendingView(ViewGroup parent);

    /** Told of a failure of cacheInBackground; true keeps the pending row (and tries again). */
    protected boolean onException(View pendingView, Exception e) {
        // Returns false without logging anything in this stub, unlike cwac-endless, whose default
        // logs the exception before returning false.
        return false;
    }

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    private boolean isPending(int position) {
        return keepOnAppending && position == wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        if (pendingView == null) {
            pendingView = getPendingView(parent);
            new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return pendingView;
    }

    /** Fetches in the background, then appends (or reports the failure) and drops the pending row's load. */
    private class AppendTask extends AsyncTask<Void, Void, Exception> {
        private boolean more;

        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                more = cacheInBackground();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error == null) {
                appendCachedData();
                keepOnAppending = more;
            } else {
                keepOnAppending = onException(pendingView, error);
            }
            pendingView = null;
            notifyDataSetChanged();
        }
    }
}
