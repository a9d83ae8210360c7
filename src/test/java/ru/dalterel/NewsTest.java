/*
 * Robolectric tests for the news list, its rubric filter, the row menu and the news detail screen.
 * This class also holds static helpers that other test classes in this package reuse: start, open,
 * row, text, column and shared. The tests drive the real drawer and views and wait on Device.pump
 * and Device.pumpUntil. They check stored state through GMContentProvider rather than through the
 * views. Expected ids, counts and rubric names rest on fixture data in which the list loads 20
 * rows first and 30 after scrolling, with news 30 newest.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.dao.News;
import ru.dalterel.popup.NewsPopup;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.view.NewsItemView;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private MainActivity mActivity;

    /** The app as the launcher starts it. */
    static MainActivity start() {
        // Device.setUp must run before the launch, and callers pair start with Device.close in
        // their tearDown; the pump lets the first screen settle.
        Device.setUp();
        MainActivity activity = Device.launch(MainActivity.class, null).get();
        Device.pump(300);
        return activity;
    }

    @Before
    public void setUp() {
        mActivity = start();
    }

    @After
    public void tearDown() {
        Device.close();
    }

    /** Opens a drawer item and waits until the list it shows holds count rows. */
    static ListView open(MainActivity activity, int item, int listId, int count) {
        activity.findViewById(item).performClick();
        Device.pump(300);
        ListView list = (ListView) activity.findViewById(listId);
        assertTrue(Device.pumpUntil(() -> list.getCount() >= count, 15000));
        Device.pump(300);
        return list;
    }

    /** Scrolls the list to its end, as a user's fling does, and waits until it holds count rows. */
    static void scrollToEnd(ListView list, int count) {
        // Scrolling to the last row is what triggers the next page to load; the wait then needs
        // exactly count rows.
        list.smoothScrollToPosition(list.getCount() - 1);
        assertTrue(Device.pumpUntil(() -> list.getCount() == count, 15000));
    }

    static <T extends View> T row(ListView list, int position) {
        // setSelection brings the position on screen. ListView keeps only visible rows as
        // children, so the child index is the position minus the first visible position.
        list.setSelection(position);
        Device.pump(100);
        // The caller chooses the row type; a wrong choice fails with ClassCastException where the
        // result is assigned.
        @SuppressWarnings("unchecked")
        T row = (T) list.getChildAt(position - list.getFirstVisiblePosition());
        return row;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A column of that row, read through the provider. */
    static int column(android.net.Uri uri, int id, String column) {
        // Selects the row by _id through selectionArgs and fails the test if no row matches; the
        // cursor is closed by try-with-resources.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, "_id=?", new String[] {String.valueOf(id)}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndex(column));
        }
    }

    /** The text the chooser the app started would share. */
    static String shared(android.app.Activity activity) {
        // Consumes the next started activity from the shadow's queue. It must be a chooser
        // wrapping an ACTION_SEND intent, whose EXTRA_TEXT is returned.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private PopupWindow popup() {
        // Returns the latest popup window that the Robolectric application shadow recorded, so the
        // check is always on the menu opened last.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void theListShowsTheFirstPageNewestFirstAndLoadsTheNextAtTheEnd() {
        // Only the first page of 20 rows is loaded at first.
        ListView list = open(mActivity, R.id.slm_news, R.id.lvNews, 20);
        assertEquals(20, list.getCount());
        NewsItemView newest = row(list, 0);
        assertEquals(30, newest.getData().id);
        // The newest news is dated today, so the date column shows the word for today while the
        // time column shows HH:mm.
        assertEquals("сегодня", text(newest, R.id.tvDate));
        assertEquals(new SimpleDateFormat("HH:mm").format(newest.getData().published_at), text(newest, R.id.tvTime));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.favorite).getVisibility());
        // News 28 has no preview and two rubrics.
        NewsItemView third = row(list, 2);
        assertEquals(View.GONE, third.findViewById(R.id.imageView).getVisibility());
        ViewGroup tags = (ViewGroup) third.findViewById(R.id.flow_layout);
        assertEquals("Культура", ((TextView) tags.getChildAt(0)).getText());
        assertEquals("Наука и технологии", ((TextView) tags.getChildAt(1)).getText());
        // Starts at Long.MAX_VALUE so the first row always passes; each later date must be no
        // later than the one before it.
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < list.getCount(); i++) {
            long date = new News((Cursor) list.getItemAtPosition(i)).published_at.getTime();
            assertTrue(date <= previous);
            previous = date;
        }
        // Reaching the end loads the remaining 10 rows, for 30 in total.
        scrollToEnd(list, 30);
    }

    @Test
    public void theRubricFilterShowsOneRubricsNewsAndAllRubricsTheWholeList() {
        ListView list = open(mActivity, R.id.slm_news, R.id.lvNews, 20);
        // The action shows the rubric header, and a tap on the header opens the rubric popup.
        mActivity.findViewById(R.id.action_news).performClick();
        Device.pump(600);
        View header = mActivity.findViewById(R.id.llHeader);
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        ViewGroup rubrics = (ViewGroup) popup().getContentView().findViewById(R.id.llContainerNews);
        // Seven entries: child 0 restores the whole list and child 5 is the sport rubric.
        assertEquals(7, rubrics.getChildCount());
        rubrics.getChildAt(5).performClick();
        // Filtering shrinks the list below 20, and each remaining row's slash-joined rubrics must
        // contain "Спорт/".
        assertTrue(Device.pumpUntil(() -> list.getCount() < 20, 5000));
        assertEquals("Спорт", text(header, R.id.header_text));
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(new News((Cursor) list.getItemAtPosition(i)).rubrics.contains("Спорт/"));
        }
        header.performClick();
        ((ViewGroup) popup().getContentView().findViewById(R.id.llContainerNews)).getChildAt(0).performClick();
        assertTrue(Device.pumpUntil(() -> list.getCount() == 20, 5000));
        assertEquals("Все новости", text(header, R.id.header_text));
        // Back on the screen, the rubrics loaded before are offered again.
        Device.sActivities.peek().pause().resume();
        header.performClick();
        assertEquals(7, ((ViewGroup) popup().getContentView().findViewById(R.id.llContainerNews)).getChildCount());
    }

    @Test
    public void beforeRubricsHaveLoadedTheFilterSaysSoInsteadOfOpening() {
        // The popup is built with null arguments and shown before any rubrics have loaded, so it
        // refuses to show and toasts instead.
        NewsPopup popup = new NewsPopup(mActivity, null, null);
        popup.showAsDropDown(mActivity.findViewById(R.id.container));
        assertFalse(popup.isShowing());
        assertEquals("Рубрики загружаються. Попробуйте позже.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuTogglesTheFavouriteAndShares() {
        ListView list = open(mActivity, R.id.slm_news, R.id.lvNews, 20);
        NewsItemView newest = row(list, 0);
        // The anchor opens the row menu, which offers to add the news to favourites while it is
        // not one.
        newest.getAnchor().performClick();
        TextView favourite = (TextView) popup().getContentView().findViewById(R.id.inFavorites);
        assertEquals(mActivity.getString(R.string.di_infavorites), favourite.getText());
        favourite.performClick();
        assertEquals(mActivity.getString(R.string.add_favorite), ShadowToast.getTextOfLatestToast());
        // The tap writes is_favorite at once; the row's star appears only after the list is
        // pumped.
        assertEquals(1, column(GMContentProvider.CONTENT_NEWS_URI, 30, "is_favorite"));
        Device.pump(500);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.favorite).getVisibility());
        // A tap opens a row with its own favourite state, not that of the row whose menu was open.
        list.performItemClick(row(list, 1), 1, 0);
        // Row 1 is not a favourite, so the extra must be false; the default of true makes a
        // missing extra fail.
        assertFalse(shadowOf(mActivity).getNextStartedActivity().getBooleanExtra("EXTRA_IS_FAVORITE", true));

        ((NewsItemView) row(list, 0)).getAnchor().performClick();
        favourite = (TextView) popup().getContentView().findViewById(R.id.inFavorites);
        // The menu for row 0 now offers removal.
        assertEquals(mActivity.getString(R.string.di_outfavorites), favourite.getText());
        popup().getContentView().findViewById(R.id.shared).performClick();
        News news = newest.getData();
        // The shared text is news 30's address, a space and a newline, then the announce.
        assertTrue(shared(mActivity).startsWith("http://radio.example/api/v1/news/30/ \n" + news.announce));
        ((NewsItemView) row(list, 0)).getAnchor().performClick();
        // A third menu opening removes the favourite again, and the column goes back to 0.
        popup().getContentView().findViewById(R.id.inFavorites).performClick();
        assertEquals(mActivity.getString(R.string.remove_favorite), ShadowToast.getTextOfLatestToast());
        assertEquals(0, column(GMContentProvider.CONTENT_NEWS_URI, 30, "is_favorite"));
    }

    @Test
    public void aRowOpensTheDetailWhichMarksItReadTogglesTheStarSharesAndGoesBack() {
        ListView list = open(mActivity, R.id.slm_news, R.id.lvNews, 20);
        NewsItemView newest = row(list, 0);
        // An unread title is drawn in base_black.
        assertEquals(mActivity.getResources().getColor(R.color.base_black), ((TextView) newest.findViewById(R.id.news_title)).getCurrentTextColor());
        list.performItemClick(newest, 0, 0);
        // The intent from the list tap is launched as its own ReadingActivity controller.
        ReadingActivity reading = Device.launch(ReadingActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).get();
        News news = newest.getData();
        assertEquals(news.title, text(reading.getWindow().getDecorView(), R.id.nd_title));
        // The content text begins with the title followed by a period.
        assertTrue(text(reading.getWindow().getDecorView(), R.id.nd_content_text).startsWith(news.title + "."));
        assertEquals(View.VISIBLE, reading.findViewById(R.id.imageView).getVisibility());
        assertEquals("сегодня", text(reading.getWindow().getDecorView(), R.id.tvDate));
        assertEquals(text(newest, R.id.tvTime), text(reading.getWindow().getDecorView(), R.id.tvTime));
        // Opening the detail marks news 30 read in the provider.
        assertEquals(1, column(GMContentProvider.CONTENT_NEWS_URI, 30, "is_read"));

        reading.findViewById(R.id.nd_favorite).performClick();
        assertEquals(mActivity.getString(R.string.add_favorite), ShadowToast.getTextOfLatestToast());
        assertEquals(1, column(GMContentProvider.CONTENT_NEWS_URI, 30, "is_favorite"));
        reading.findViewById(R.id.shared).performClick();
        assertTrue(shared(reading).startsWith("http://radio.example/api/v1/news/30/"));
        // Back finishes the reading screen and starts MainActivity.
        reading.onBackPressed();
        assertTrue(reading.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(reading).getNextStartedActivity().getComponent().getClassName());

        // The list shows it read, in gray.
        list = open(mActivity, R.id.slm_news, R.id.lvNews, 20);
        assertEquals(mActivity.getResources().getColor(R.color.set_gray_middle),
                ((TextView) row(list, 0).findViewById(R.id.news_title)).getCurrentTextColor());
    }

    /** A quick horizontal fling across the view: to the left for -1, to the right for 1. */
    private static void fling(View view, int direction) {
        long t = SystemClock.uptimeMillis();
        // Starts 100 px from the centre on the side opposite the direction. For -1 the x values
        // run centre + 100, centre, centre - 100.
        float y = view.getHeight() / 2f, from = view.getWidth() / 2f - direction * 100;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Three events 20 ms apart, each moving 100 px, so the gesture is fast enough to count
            // as a fling.
            MotionEvent event = MotionEvent.obtain(t, t + 20 * i, actions[i], from + direction * 100 * i, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        Device.pump(500);
    }

    private static String swipe(ReadingActivity reading, int direction) {
        // Flings the root view of the detail fragment in the container, then reads the title shown
        // after the pump.
        fling(reading.getSupportFragmentManager().findFragmentById(R.id.container).getView(), direction);
        return text(reading.getWindow().getDecorView(), R.id.nd_title);
    }

    @Test
    public void aSwipeOnTheDetailTurnsToTheNeighbouringNewsWithinItsRubric() {
        ListView list = open(mActivity, R.id.slm_news, R.id.lvNews, 20);
        String[] titles = new String[4];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((NewsItemView) row(list, i)).getData().title;
        }
        News second = ((NewsItemView) row(list, 1)).getData();
        // With rubric -1 the neighbours come from the whole list: a left swipe goes to the older
        // titles[2], and a right swipe goes back towards newer.
        ReadingActivity reading = Device.launch(ReadingActivity.class,
                ReadingActivity.newDetailNews(mActivity, second, false, -1)).get();
        assertEquals(titles[2], swipe(reading, -1));
        assertEquals(titles[1], swipe(reading, 1));
        assertEquals(titles[0], swipe(reading, 1));
        // There is none newer: the page stays.
        assertEquals(titles[0], swipe(reading, 1));

        // Within rubric 5 (sport): news 29, then 23.
        assertEquals(29, second.id);
        reading = Device.launch(ReadingActivity.class,
                ReadingActivity.newDetailNews(mActivity, second, false, 5)).get();
        // A right swipe leaves news 29 shown, so nothing newer precedes it within rubric 5.
        assertEquals(titles[1], swipe(reading, 1));
        String older = swipe(reading, -1);
        // The expected older title is read from the provider by id 23.
        try (Cursor c = mActivity.getContentResolver().query(GMContentProvider.CONTENT_NEWS_URI, null, "_id=23", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(new News(c).title, older);
        }
    }

    @Test
    public void readingWithoutANewsOrAnInterviewIdShowsAnErrorAndCloses() {
        // The intent has a type but no id. The same intent is reused and putExtra replaces the
        // type, so each launch finishes and toasts the error for its own type.
        Intent intent = new Intent(mActivity, ReadingActivity.class);
        ReadingActivity reading = Device.launch(ReadingActivity.class,
                intent.putExtra(ReadingActivity.EXTRA_TYPE, ReadingActivity.EXTRA_TYPE_NEWS)).get();
        assertTrue(reading.isFinishing());
        assertEquals(mActivity.getString(R.string.error_bad_news), ShadowToast.getTextOfLatestToast());
        reading = Device.launch(ReadingActivity.class,
                intent.putExtra(ReadingActivity.EXTRA_TYPE, ReadingActivity.EXTRA_TYPE_INTERVIEW)).get();
        assertTrue(reading.isFinishing());
        assertEquals(mActivity.getString(R.string.error_bad_interview), ShadowToast.getTextOfLatestToast());
    }
}
