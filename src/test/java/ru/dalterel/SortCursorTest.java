/*
 * Checks SortCursor, which merges several cursors into one: rows come out by descending value of
 * the named column, each row exposes the columns of the cursor it came from, a null entry in the
 * array is tolerated, and closing the merge closes the sources.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dalterel.adapter.SortCursor;

@RunWith(RobolectricTestRunner.class)
public class SortCursorTest {

    @Test
    public void rowsComeNewestFirstEachWithItsOwnCursorsColumns() {
        MatrixCursor news = new MatrixCursor(new String[]{"_id", "title", "date"});
        news.addRow(new Object[]{1, "старая", 100L});
        news.addRow(new Object[]{2, "новая", 300L});
        MatrixCursor interviews = new MatrixCursor(new String[]{"_id", "date", "announce", "is_favorite"});
        interviews.addRow(new Object[]{7, 200L, "интервью", 1});

        // Dates 300, 200 and 100 give the expected id order 2, 7, 1.
        Cursor sorted = new SortCursor(new Cursor[]{news, null, interviews}, "date");

        assertEquals(3, sorted.getCount());
        long[] ids = {2, 7, 1};
        String[] texts = {"новая", "интервью", "старая"};
        for (int i = 0; i < ids.length; i++) {
            sorted.moveToPosition(i);
            assertEquals(ids[i], sorted.getLong(sorted.getColumnIndex("_id")));
            boolean isNews = ids[i] != 7;
            assertEquals(isNews ? 3 : 4, sorted.getColumnCount());
            // Column indexes follow the row's own cursor: "title" is 1 in the news cursor and
            // absent, so -1, in the interviews cursor.
            assertEquals(isNews ? 1 : -1, sorted.getColumnIndex("title"));
            assertEquals(texts[i], sorted.getString(sorted.getColumnIndex(isNews ? "title" : "announce")));
        }
        sorted.close();
        assertEquals(true, news.isClosed() && interviews.isClosed());
    }
}
