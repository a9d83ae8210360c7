package ru.dalterel.system;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;

import java.util.ArrayList;

import ru.dalterel.dao.Broadcast;

/**
 * Loads today's broadcast rows on the loader thread and folds them into Broadcast objects. The
 * list goes to the listener when the cursor is delivered.
 */
public class ArchiveLoader extends CursorLoader {

    private volatile ArrayList<Broadcast> mItems;
    private final AsyncListener mListener;

    public interface AsyncListener extends LoaderManager.LoaderCallbacks<Cursor> {
        void onDeliverObjects(ArrayList<Broadcast> items);
    }

    public ArchiveLoader(AsyncListener listener, Context context, String selection,
                         String[] selectionArgs, String sortOrder) {
        // The provider's broadcast query ignores the projection and puts sortOrder right after
        // "ORDER BY b_begin".
        super(context, GMContentProvider.CONTENT_TODAY_BROADCASTS_URI, null, selection, selectionArgs,
                sortOrder);
        mListener = listener;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = super.loadInBackground();
        // Filled here and published when complete, as deliverResult may read mItems meanwhile.
        ArrayList<Broadcast> items = new ArrayList<Broadcast>();
        // Each row adds one host or guest, so rows of one broadcast must be adjacent; a new id
        // closes the previous Broadcast. An empty cursor leaves an empty list.
        if (c.moveToFirst()) {
            Broadcast broadcast = new Broadcast(c);
            broadcast.addHostOrGuest(c);
            int currentId = broadcast.getId();
            if (c.moveToNext()) {
                do {
                    Broadcast b = new Broadcast(c);
                    if (currentId == b.getId()) {
                        broadcast.addHostOrGuest(c);

                    } else {
                        items.add(broadcast);
                        broadcast = b;
                        broadcast.addHostOrGuest(c);
                        currentId = broadcast.getId();
                    }
                } while (c.moveToNext() && !c.isClosed());
                items.add(broadcast);
            } else {
                items.add(broadcast);
            }
        }
        mItems = items;
        return c;
    }

    /**
     * LoaderManager, restarted before this loader has delivered, cancels its load and starts the
     * new loader when the cancellation is reported. A load that has already finished can't be
     * cancelled: its result is dropped here, unreported, and the new loader would never start.
     * So each dropped result is reported; LoaderManager acts on it only while a loader waits
     * behind this one.
     */
    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        deliverCancellation();
    }

    @Override
    public void deliverResult(Cursor data) {
        super.deliverResult(data);
        // mItems is rebuilt on every load, so the listener gets the list from the latest load,
        // after super has delivered the cursor.
        mListener.onDeliverObjects(mItems);
    }
}
