/*
 * Checks the Favourites screen from start to end. It first opens the News and Interviews sections
 * so that their loads store rows through the app's content provider. It then marks the newest row
 * of each as favourite through the ContentResolver, opens Favourites, and checks the order, the
 * detail intents, sharing and removal until the empty view shows. The helpers newest, row, open,
 * choose and remove share the mActivity and mList fields, so mList must be set after Favourites
 * opens and before any row helper runs. Device.close in tearDown waits for the app's background
 * threads, so loads do not spill into the next test.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.dao.News;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.view.FavoriteItemView;

// Tall enough for both rows, whatever guests the interview has.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class FavouritesTest {

    private MainActivity mActivity;
    private ListView mList;

    /** The newest stored row of that table: {_id, date}, or null while none is stored. */
    private long[] newest(Uri uri) {
        // Sorting by "date DESC" puts the newest row first; on an empty table moveToFirst is false
        // and null comes back, which the pumpUntil conditions below use to wait for the first
        // stored row.
        try (Cursor c = mActivity.getContentResolver().query(uri, new String[]{"_id", "date"}, null, null, "date DESC")) {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : null;
        }
    }

    /**
     * Only laid-out children are searched, so both rows must fit on the screen, which the tall
     * qualifier allows; the first child whose isIsNews matches wins, and AssertionError is thrown
     * if none does.
     */
    private FavoriteItemView row(boolean news) {
        for (int i = 0; i < mList.getChildCount(); i++) {
            FavoriteItemView row = (FavoriteItemView) mList.getChildAt(i);
            if (row.isIsNews() == news) return row;
        }
        throw new AssertionError("no " + (news ? "news" : "interview") + " row");
    }

    private Intent open(FavoriteItemView row) {
        // The child index is used as the adapter position, which holds while the list shows from
        // its first row.
        int position = mList.indexOfChild(row);
        mList.performItemClick(row, position, mList.getItemIdAtPosition(position));
        // Reads, and so consumes, the intent the click started.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private TextView choose(FavoriteItemView row, int menu, int item) {
        // The row's menu button opens a popup; the item is then looked up in the latest popup
        // window and clicked, and the clicked view is returned so callers can read its label.
        row.findViewById(menu).performClick();
        TextView choice = (TextView) shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView().findViewById(item);
        choice.performClick();
        return choice;
    }

    private void remove(FavoriteItemView row, int menu, int left) {
        // The label is read after the click, so it must already show the "out of favourites" text.
        assertEquals(mActivity.getString(R.string.di_outfavorites), choose(row, menu, R.id.inFavorites).getText().toString());
        assertEquals(mActivity.getString(R.string.remove_favorite), ShadowToast.getTextOfLatestToast());
        // Waits up to 5 s for the list to shrink to the expected count, e.g. from 2 rows to 1.
        assertTrue(Device.pumpUntil(() -> mList.getCount() == left, 5000));
    }

    @After
    public void tearDown() {
        Device.close();
    }

    @Test
    public void favouriteNewsAndInterviewsShowNewestFirstOpenAndLeave() {
        // Must run before launch: it binds the services and sets the wall clock to real time.
        Device.setUp();
        mActivity = Device.launch(MainActivity.class, null).get();
        // The News and Interviews lists store what they load.
        mActivity.findViewById(R.id.slm_news).performClick();
        // Loading from the server can take a while, hence the 15 s limit for the first stored row.
        assertTrue(Device.pumpUntil(() -> newest(GMContentProvider.CONTENT_NEWS_URI) != null, 15000));
        mActivity.findViewById(R.id.slm_interview).performClick();
        assertTrue(Device.pumpUntil(() -> newest(GMContentProvider.CONTENT_INTERVIEWS_URI) != null, 15000));
        long[] news = newest(GMContentProvider.CONTENT_NEWS_URI);
        long[] interview = newest(GMContentProvider.CONTENT_INTERVIEWS_URI);
        // Marked as the lists' row menus do.
        ContentResolver resolver = mActivity.getContentResolver();
        ContentValues favourite = new ContentValues();
        favourite.put("is_favorite", true);
        // Only the one row whose _id matches is marked.
        resolver.update(GMContentProvider.CONTENT_NEWS_URI, favourite, "_id=?", new String[]{String.valueOf(news[0])});
        resolver.update(GMContentProvider.CONTENT_INTERVIEWS_URI, favourite, "_id=?", new String[]{String.valueOf(interview[0])});

        mActivity.findViewById(R.id.slm_favourite).performClick();
        // Gives the main looper 300 ms to put the Favourites screen in place before fav_list is
        // looked up.
        Device.pump(300);
        mList = (ListView) mActivity.findViewById(R.id.fav_list);
        assertTrue(Device.pumpUntil(() -> mList.getChildCount() == 2, 5000));
        FavoriteItemView newsRow = row(true);
        FavoriteItemView interviewRow = row(false);
        // Newest first: news dated 200 and an interview dated 100 put news at index 0, and equal
        // dates also expect news first.
        assertEquals(news[1] >= interview[1] ? 0 : 1, mList.indexOfChild(newsRow));
        assertEquals(news[0], newsRow.getData().id);
        assertEquals(interview[0], interviewRow.getInterviewId());

        Intent detail = open(newsRow);
        assertEquals(ReadingActivity.EXTRA_TYPE_NEWS, detail.getIntExtra(ReadingActivity.EXTRA_TYPE, -1));
        assertEquals(news[0], ((News) detail.getSerializableExtra("EXTRA_NEWS")).id);
        detail = open(interviewRow);
        assertEquals(interview[0], detail.getIntExtra(ReadingActivity.EXTRA_INTERVIEW_ID, -1));

        choose(interviewRow, R.id.menu, R.id.shared);
        // Sharing goes through a chooser, so the actual send intent is the EXTRA_INTENT of the
        // started one.
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (Cursor c = resolver.query(GMContentProvider.CONTENT_INTERVIEWS_URI, new String[]{"resource_uri"},
                "_id=?", new String[]{String.valueOf(interview[0])}, null)) {
            assertTrue(c.moveToFirst());
            // The shared text is the server's address followed by the interview's stored
            // resource_uri.
            assertEquals("http://radio.example" + c.getString(0), share.getStringExtra(Intent.EXTRA_TEXT));
        }

        // News rows open their menu with menu1 and interview rows with menu; after the news row
        // goes, only the interview row is left.
        remove(newsRow, R.id.menu1, 1);
        assertFalse(((FavoriteItemView) mList.getChildAt(0)).isIsNews());
        remove((FavoriteItemView) mList.getChildAt(0), R.id.menu, 0);
        assertTrue(mActivity.findViewById(R.id.fav_empty).isShown());
    }
}
