/*
 * Robolectric unit tests for the data rules behind the news and interview screens, with no
 * activity launched. They cover JSON parsing into ContentValues, splitting concatenated guest
 * JSON, GMContentProvider's joined queries, HTML line-break conversion and FlowLayout's line
 * wrapping. The provider tests insert rows through the application's ContentResolver and read the
 * _id column back in cursor order.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.dalterel.dao.Interview;
import ru.dalterel.dao.News;
import ru.dalterel.dao.User;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;
import ru.dalterel.view.FlowLayout;

@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

    /**
     * Used as the only column name of the MatrixCursor below, so Interview.fromJSON finds the
     * "#"-joined guest JSON under it.
     */
    private static final String GUESTS = "group_concat(json_state,\"#\")";
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void aNewsStoresItsRubricNamesJoinedWithSlashesAndItsPublishedDate() throws Exception {
        // The second argument true makes urgent true; published_at is parsed as local time into
        // millis under "date".
        ContentValues news = News.parseFromJson(json("{\"id\": 7, \"title\": \"Т\", \"published_at\": \"2024-03-05T14:05:00\","
                + " \"rubrics\": [{\"id\": 1, \"name\": \"Политика\"}, {\"id\": 5, \"name\": \"Спорт\"}]}"), true);
        // Each rubric name is followed by a slash, including the last, so a rubric can be matched
        // by "name/".
        assertEquals("Политика/Спорт/", news.getAsString("rubrics"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 14:05").getTime(), (long) news.getAsLong("date"));
        assertTrue(news.getAsBoolean("urgent"));
        // An empty rubrics array gives "" rather than null.
        assertEquals("", News.parseFromJson(json("{\"id\": 8, \"rubrics\": []}"), false).getAsString("rubrics"));
    }

    @Test
    public void anInterviewsGuestsAreSplitOnHashes() {
        MatrixCursor cursor = new MatrixCursor(new String[] {GUESTS});
        // Two user objects separated by a single "#"; the second has no last_name but has an
        // occupation, and both still parse.
        cursor.addRow(new Object[] {"{\"id\": 101, \"first_name\": \"Игорь\", \"last_name\": \"Волков\"}#"
                + "{\"id\": 102, \"first_name\": \"Наталья\", \"occupation\": \"Юрист\"}"});
        cursor.moveToFirst();
        List<User> guests = Interview.fromJSON(cursor);
        assertEquals(2, guests.size());
        assertEquals("Волков", guests.get(0).getLastName());
        assertEquals("Юрист", guests.get(1).getOccupation());
    }

    /**
     * Takes column name and value pairs, so the argument count must be even or columns[i + 1]
     * overruns. Every value is stored as String.valueOf, so numbers go in as text.
     */
    private void insert(android.net.Uri uri, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        mResolver.insert(uri, values);
    }

    /**
     * Collects each row's _id in cursor order and closes the cursor, so the caller must not use it
     * again.
     */
    private static List<Integer> ids(Cursor cursor) {
        List<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(Utils.getIntFromCursor(cursor, "_id"));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void theRubricQueryGivesThatRubricsNewsUnderTheirOwnIds() {
        insert(GMContentProvider.CONTENT_NEWS_URI, "_id", 11, "date", 1000);
        insert(GMContentProvider.CONTENT_NEWS_URI, "_id", 12, "date", 2000);
        insert(GMContentProvider.CONTENT_NEWS_URI, "_id", 13, "date", 3000);
        // Rubric 1 holds news 11 and 12, and rubric 2 holds 12 and 13, so news 12 sits in both.
        insert(GMContentProvider.CONTENT_RUBRIC_NEWS_URI, "news_id", 11, "rubrics_id", 1);
        insert(GMContentProvider.CONTENT_RUBRIC_NEWS_URI, "news_id", 12, "rubrics_id", 1);
        insert(GMContentProvider.CONTENT_RUBRIC_NEWS_URI, "news_id", 12, "rubrics_id", 2);
        insert(GMContentProvider.CONTENT_RUBRIC_NEWS_URI, "news_id", 13, "rubrics_id", 2);
        // The rubric id goes in selectionArgs with a null selection. Sorting by date DESC gives 12
        // (2000) before 11 (1000), and the ids are news ids, not link-row ids.
        assertEquals(List.of(12, 11), ids(mResolver.query(GMContentProvider.CONTENT_NEWS_BY_RUBRICS_URI, null, null,
                new String[] {"1"}, "date DESC")));
        // The sort string carries "LIMIT 1", so of 12 and 13 only the newest, 13 at 3000, comes
        // back.
        assertEquals(List.of(13), ids(mResolver.query(GMContentProvider.CONTENT_NEWS_BY_RUBRICS_URI, null, null,
                new String[] {"2"}, "date DESC LIMIT 1")));
    }

    @Test
    public void theInterviewQueryGivesOneRowPerInterviewWithGuestsAndLeavesOutThoseWithout() {
        insert(GMContentProvider.CONTENT_USERS_URI, "_id", 101, "json_state", "{\"first_name\": \"Игорь\"}");
        insert(GMContentProvider.CONTENT_USERS_URI, "_id", 102, "json_state", "{\"first_name\": \"Наталья\"}");
        // Interview 1 gets two guests, interview 2 gets one and interview 3 gets none.
        insert(GMContentProvider.CONTENT_INTERVIEWS_URI, "_id", 1, "date", 1000, "urgent", 0);
        insert(GMContentProvider.CONTENT_INTERVIEWS_URI, "_id", 2, "date", 2000, "urgent", 1);
        insert(GMContentProvider.CONTENT_INTERVIEWS_URI, "_id", 3, "date", 3000, "urgent", 0);
        ContentValues[] guests = new ContentValues[3];
        int[][] pairs = {{1, 101}, {1, 102}, {2, 102}};
        for (int i = 0; i < pairs.length; i++) {
            guests[i] = new ContentValues();
            guests[i].put("interview_id", pairs[i][0]);
            guests[i].put("guest_id", pairs[i][1]);
        }
        mResolver.bulkInsert(GMContentProvider.CONTENT_GUESTINTERVIEW_URI, guests);
        // Interview 3 is left out, and interview 1 appears once despite two guests; date DESC puts
        // 2 before 1.
        assertEquals(List.of(2, 1), ids(mResolver.query(GMContentProvider.CONTENT_INTERVIEW_WITH_USERS_URI, null, null, null, "date DESC")));
        // urgent=0 matches only interview 1, since 3 has no guests, and its single row carries
        // both users' JSON.
        Cursor cursor = mResolver.query(GMContentProvider.CONTENT_INTERVIEW_WITH_USERS_URI, null, "urgent=?", new String[] {"0"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(2, Interview.fromJSON(cursor).size());
        assertFalse(cursor.moveToNext());
        cursor.close();
    }

    @Test
    public void htmlLineBreaksBecomeBrTags() {
        // Both CRLF and bare LF become a single br tag.
        assertEquals("a<br>b<br>c", Utils.changeHTMLFormat("a\r\nb\nc"));
    }

    @Test
    public void theFlowLayoutStartsANewLineWhereTheNextChildDoesNotFit() {
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication(), null);
        for (int i = 0; i < 4; i++) {
            View child = new View(RuntimeEnvironment.getApplication());
            child.setVisibility(i == 1 ? View.GONE : View.VISIBLE);
            // Four children each 40 wide with heights 10 to 13; child 1 is GONE.
            flow.addView(child, new ViewGroup.LayoutParams(40, 10 + i));
        }
        // Exactly 100 wide: children 0 and 2 fit as 40 + 40 = 80, and child 3 would reach 120, so
        // it wraps.
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
        // The height is the tallest child of line one (child 2, 12) plus line two (child 3, 13),
        // giving 25; the gone child's 11 counts for nothing.
        assertEquals(12 + 13, flow.getMeasuredHeight());
        // Child 2 sits right after child 0 at 40, because the gone child 1 takes no space.
        assertEquals(40, flow.getChildAt(2).getLeft());
        assertEquals(0, flow.getChildAt(3).getLeft());
        // The second line starts at 12, the height of the first.
        assertEquals(12, flow.getChildAt(3).getTop());
    }
}
