/*
 * Turns a joined cursor, with one row per broadcast–user pair, into a list of Broadcast objects
 * for a list view. changeCursor calls swapCursor, which moves the content observer to the new
 * cursor, and then starts an AsyncParse. The parse closes the old cursor and folds consecutive
 * rows with the same broadcast id into one Broadcast. On the main thread it then replaces mItems
 * and notifies the view. A change reported on the current cursor reaches onContentChanged through
 * ChangeObserver, which requeries that cursor. mItems is the state that getCount and getView read.
 */
package ru.dalterel.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ru.dalterel.dao.Broadcast;
import ru.dalterel.view.TodayBroadcastsItemView;

public abstract class BaseBroadcastsAdapter extends BaseAdapter {

    protected Context mContext;

    /**
     * Set true in the constructor; onContentChanged requeries only while it is true.
     */
    protected boolean mAutoRequery;

    /**
     * Replaced as a whole, by setData or by a finished parse; getCount and getView read it by
     * position.
     */
    protected ArrayList<Broadcast> mItems;

    protected Cursor mCursor;

    protected int mRowIDColumn;

    /**
     * Created once in the constructor and moved from cursor to cursor by swapCursor.
     */
    protected ChangeObserver mChangeObserver;

    public BaseBroadcastsAdapter(final Context context) {
        mContext = context;
        mAutoRequery = true;
        mChangeObserver = new ChangeObserver();
        mItems = new ArrayList<>();
    }

    /**
     * Does not call notifyDataSetChanged, so the view shows the new list only after something else
     * notifies.
     */
    public void setData(final ArrayList<Broadcast> data) {
        mItems = data;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(final int i) {
        return null;
    }

    @Override
    public long getItemId(final int i) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Builds a new view on every call; ArchiveAdapter and TodayBroadcastsAdapter override this
        // with versions that reuse convertView.
        final TodayBroadcastsItemView todayBroadcastsItemView = new TodayBroadcastsItemView(mContext);
        todayBroadcastsItemView.setData(mItems.get(position));
        return todayBroadcastsItemView;
    }

    protected void onContentChanged() {
        // A null or closed cursor is left alone, so a late notification after a swap does nothing.
        if (mAutoRequery && mCursor != null && !mCursor.isClosed()) {
            mCursor.requery();
        }
    }

    public void changeCursor(final Cursor cursor) {
        // swapCursor returns null when the same cursor is passed again; the parse then closes
        // nothing and just re-reads mCursor.
        final Cursor old = swapCursor(cursor);
        // Each call starts a parse of the new cursor, which closes the old one: parses run one
        // after another, so the previous one no longer reads it. The displayed list is replaced
        // only when that parse finishes.
        new AsyncParse().execute(mCursor, old);
    }

    public Cursor swapCursor(final Cursor cursor) {
        Cursor oldCursor = null;
        // Passing the current cursor changes nothing, so the observer is not registered twice. The
        // argument must be non-null, since equals is called on it.
        if (cursor.equals(mCursor)) {
            return oldCursor;
        }
        oldCursor = mCursor;
        // Unregistering first means that only the current cursor can trigger a requery after the
        // swap.
        if (oldCursor != null && mChangeObserver != null) {
            oldCursor.unregisterContentObserver(mChangeObserver);
        }
        mCursor = cursor;
        if (mChangeObserver != null) {
            cursor.registerContentObserver(mChangeObserver);
        }
        // The caller owns the returned cursor and has to close it; changeCursor hands it to
        // AsyncParse for that.
        return oldCursor;
    }

    /**
     * new Handler() binds to the thread that built the adapter, so onChange, and with it the
     * requery, runs on that thread.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(final boolean selfChange) {
            onContentChanged();
        }
    }

    /**
     * Takes two parameters: the cursor to read first, then the old cursor to close, or null.
     */
    private class AsyncParse extends AsyncTask<Cursor, Void, ArrayList<Broadcast>> {

        @Override
        protected ArrayList<Broadcast> doInBackground(final Cursor... params) {
            final ArrayList<Broadcast> broadcasts = new ArrayList<>();
            final Cursor cursor = params[0];
            // The old cursor is closed before the new one is read; null means there was no earlier
            // cursor, or the same one was passed again.
            if (params[1] != null) {
                params[1].close();
            }
            // An empty cursor gives an empty list, which still replaces mItems and clears the
            // view.
            if (!cursor.moveToFirst() || isCancelled()) {
                return broadcasts;
            }
            Broadcast nextBroadcast;
            Broadcast currentBroadcast = new Broadcast(cursor);
            currentBroadcast.addHostOrGuest(cursor);
            int broadcastID = currentBroadcast.getId();
            // A single-row cursor gives one broadcast with one user.
            if (!cursor.moveToNext()) {
                broadcasts.add(currentBroadcast);
                return broadcasts;
            }
            // Rows with broadcast ids 7, 7, 9 become two items: 7 with two users, then 9 with one.
            // If an id shows up again after another id, it starts a second item.
            do {
                nextBroadcast = new Broadcast(cursor);
                if (broadcastID == nextBroadcast.getId()) {
                    currentBroadcast.addHostOrGuest(cursor);
                } else {
                    broadcasts.add(currentBroadcast);
                    currentBroadcast = nextBroadcast;
                    currentBroadcast.addHostOrGuest(cursor);
                    broadcastID = currentBroadcast.getId();
                }
            } while ((cursor.moveToNext() && !cursor.isClosed()) && !isCancelled());
            // Inside the loop only a change of id adds an item, so the last group is added here.
            broadcasts.add(currentBroadcast);
            return broadcasts;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs before parsing, while mItems still holds the previous list.
            notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(final ArrayList<Broadcast> broadcasts) {
            super.onPostExecute(broadcasts);
            // Runs on the main thread, where getView reads mItems.
            mItems = broadcasts;
            notifyDataSetChanged();
        }
    }
}
