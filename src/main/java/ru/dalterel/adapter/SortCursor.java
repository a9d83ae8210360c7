/*
 * Merges several cursors into one read-only view sorted by a long key, newest first, without
 * copying any column values. The constructor walks every source once to record where each row
 * lives and its key, then sorts those records. From then on each move repositions the matching
 * source cursor and makes it the one every getter reads. Null sources are skipped, and closing
 * closes every source.
 */
package ru.dalterel.adapter;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One cursor over several, its rows ordered newest first by a long column that they share. Each
 * row answers with the columns of the cursor it comes from.
 */
public class SortCursor extends AbstractCursor {

    private final Cursor[] mCursors;
    /** For each row: the index of its cursor and its position there. */
    private final List<int[]> mRows = new ArrayList<>();
    /**
     * The source the current row belongs to; it starts as the first non-null source so column
     * names exist before the first move.
     */
    private Cursor mCursor;

    public SortCursor(Cursor[] cursors, String column) {
        mCursors = cursors;
        final List<Long> keys = new ArrayList<>();
        for (int i = 0; i < cursors.length; i++) {
            Cursor c = cursors[i];
            if (c == null) continue;
            int index = c.getColumnIndex(column);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                // The third slot points into keys so the comparator can look up the row's key. For
                // example, news keys 5 and 3 and one interview with key 4 give rows (0,0,0),
                // (0,1,1) and (1,0,2), sorted to news 0, interview 0, news 1.
                mRows.add(new int[]{i, c.getPosition(), keys.size()});
                keys.add(c.getLong(index));
            }
        }
        // Collections.sort is stable, so rows with equal keys keep the order of the cursors array.
        Collections.sort(mRows, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return keys.get(b[2]).compareTo(keys.get(a[2]));
            }
        });
        for (Cursor c : cursors) {
            if (c != null) {
                mCursor = c;
                break;
            }
        }
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        int[] row = mRows.get(newPosition);
        mCursor = mCursors[row[0]];
        return mCursor.moveToPosition(row[1]);
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public String[] getColumnNames() {
        return mCursor == null ? new String[0] : mCursor.getColumnNames();
    }

    @Override
    public String getString(int column) {
        return mCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }

    @Override
    public void close() {
        for (Cursor c : mCursors) {
            if (c != null) c.close();
        }
        super.close();
    }
}
