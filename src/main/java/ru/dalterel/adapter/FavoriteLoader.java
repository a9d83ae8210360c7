/*
 * Loads favourite news and interviews in the background. It queries both content provider URIs for
 * rows with is_favorite = 1, newest date first, and returns the two cursors combined in a
 * SortCursor built on the date column.
 */
package ru.dalterel.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import ru.dalterel.system.GMContentProvider;

public class FavoriteLoader extends AsyncTaskLoader {

    private Context mContext;

    public FavoriteLoader(final Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Cursor loadInBackground() {
        // The flag is bound as the string "1" through a selection argument, not written into the
        // clause.
        final Cursor newsCursor = mContext.getContentResolver().query(GMContentProvider.CONTENT_NEWS_URI, null,
                "is_favorite=?", new String[]{String.valueOf(1)}, "date DESC");
        final Cursor interviewCursor = mContext.getContentResolver().query(GMContentProvider.CONTENT_INTERVIEW_WITH_USERS_URI, null,
                "is_favorite=?", new String[]{String.valueOf(1)}, "date DESC");
        // Both cursors pass to SortCursor, which from then on owns them.
        final Cursor[] cursors = {newsCursor, interviewCursor};
        return new SortCursor(cursors, "date");
    }
}
