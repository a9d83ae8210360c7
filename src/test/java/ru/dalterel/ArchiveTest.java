/*
 * Robolectric tests of the archive screen: listing recorded episodes newest first, paging as the
 * list is scrolled to its end, filtering by program and by day, and refusing to play an episode
 * whose record is empty. Each test starts the app through NewsTest.start and opens the archive
 * with openArchive, which keeps scrolling until all RECORDED episodes are listed. Expected rows
 * and counts are derived from StationServer's own data, so a change there changes the expectations
 * with it. Rows are read through freshly built adapter views, so positions off screen can be
 * checked without scrolling to them.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalterel.NewsTest.text;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.fragment.ArchiveFragment;
import ru.dalterel.system.GMApplication;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.GMSettings;
import ru.dalterel.view.ArchiveItemView;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /** The server's episodes whose audio_mp3 is not null: those before today, but one. */
    static final int RECORDED = recorded();

    /**
     * Counted once from StationServer's episodes when the class loads; openArchive stops paging at
     * this number.
     */
    private static int recorded() {
        int count = 0;
        for (StationServer.Episode e : StationServer.data().episodes) {
            if (e.audio != null) count++;
        }
        return count;
    }

    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        mActivity = NewsTest.start();
    }

    @After
    public void tearDown() {
        Device.close();
    }

    /**
     * The fragment now in the main container, used to check which screen is showing.
     */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Opens the archive from the drawer, waits for the first page, then scrolls to the end until
     * every recorded episode is listed.
     */
    static ListView openArchive(MainActivity activity) {
        activity.findViewById(R.id.slm_archive).performClick();
        Device.pump(300);
        final ListView list = (ListView) activity.findViewById(R.id.lvArchive);
        // The first page counts as loaded at 100 rows; the 30 s limit covers the first fetch.
        assertTrue(Device.pumpUntil(() -> list.getAdapter().getCount() >= 100, 30000));
        final GMSettings settings = ((GMApplication) activity.getApplication()).getSettings();
        // Each round remembers the stored page URL, scrolls to the end and waits until that URL
        // changes, a sign the next page was fetched, or until every recorded episode is listed;
        // the loop ends once the count reaches RECORDED.
        while (list.getAdapter().getCount() < RECORDED) {
            final String page = settings.getBroadcastsUrl();
            scrollToEnd(list);
            assertTrue(Device.pumpUntil(() -> !settings.getBroadcastsUrl().equals(page)
                    || list.getAdapter().getCount() == RECORDED, 10000));
        }
        return list;
    }

    /** A scroll that ends with the last row shown. */
    static void scrollToEnd(final ListView list) {
        // Rows may still be reloading; the list keeps to its end once they settle.
        assertTrue(Device.pumpUntil(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return list.getLastVisiblePosition() == list.getAdapter().getCount() - 1;
        }, 10000));
        // The list's own scroll listener is called with an idle state, as at the end of a real
        // scroll, so what it does at rest runs with the last row visible.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static ArchiveItemView row(ListView list, int position) {
        // A new view is built for the position with no view to reuse, so any row can be read
        // whether or not it is on screen.
        return (ArchiveItemView) list.getAdapter().getView(position, null, list);
    }

    static void click(ListView list, int position) {
        // The click carries that freshly built row and an id of 0; the 300 ms pump lets the
        // resulting screen change or message happen.
        list.performItemClick(row(list, position), position, 0);
        Device.pump(300);
    }


    private boolean bold(int id) {
        Typeface typeface = ((TextView) mActivity.findViewById(id)).getTypeface();
        // A missing typeface counts as not bold.
        return typeface != null && typeface.isBold();
    }

    @Test
    public void listsRecordedEpisodesNewestFirstAndScrollingToTheEndLoadsTheStoredPage() {
        mList = openArchive(mActivity);
        // The episode at index RECORDED of the server's list is taken as the newest recorded one;
        // it must head the list with its program name and its date in dd.MM.yy form.
        StationServer.Episode newest = StationServer.data().episodes.get(RECORDED);
        ArchiveItemView first = row(mList, 0);
        assertEquals(newest.id, first.getBroadcast().getId());
        assertEquals(newest.program.name, text(first, R.id.tvName));
        assertEquals(newest.start.toLocalDate(), LocalDate.parse(text(first, R.id.tvNarrators),
                DateTimeFormatter.ofPattern("dd.MM.yy")));
        // The guests line starts with a 6-character label; the first guest gets a space before it
        // and every later one a comma and space, since only then is the length above 6. Example:
        // guests A B and C D give "Гости: A B, C D".
        StringBuilder guests = new StringBuilder("Гости:");
        for (StationServer.Person guest : newest.guests) {
            guests.append(guests.length() > 6 ? ", " : " ").append(guest.firstName).append(' ').append(guest.lastName);
        }
        assertEquals(guests.toString(), text(first, R.id.in_guests));
        // Start times must fall strictly from row to row, and the episode without a record must
        // never appear.
        for (int i = 1; i < RECORDED; i++) {
            assertTrue(row(mList, i).getBroadcast().getStartAt() < row(mList, i - 1).getBroadcast().getStartAt());
            assertTrue(row(mList, i).getBroadcast().getId() != StationServer.NO_RECORD_EPISODE_ID);
        }

        // The stored URL is the next page; a scroll that ends on the last row loads it and stores
        // the page after it.
        final GMSettings settings = ((GMApplication) mActivity.getApplication()).getSettings();
        // With pages of 20 rows, loading offset 20 must leave offset 40 stored.
        settings.setBroadcastsUrl("http://radio.example/api/v1/broadcast_episodes/?limit=20&offset=20");
        scrollToEnd(mList);
        assertTrue(Device.pumpUntil(() -> settings.getBroadcastsUrl().endsWith("?limit=20&offset=40"), 10000));
    }

    @Test
    public void aProgramChosenInThePopupFiltersTheArchive() {
        mList = openArchive(mActivity);
        final TextView program = (TextView) mActivity.findViewById(R.id.spnProgram);
        // Opening the popup is retried until its list holds every program plus the leading
        // all-programs row; a popup opened too early is dismissed before the next try.
        assertTrue(Device.pumpUntil(() -> {
            program.performClick();
            ListView popup = popupList();
            boolean loaded = popup.getAdapter().getCount() == StationServer.data().programs.size() + 1;
            if (!loaded) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
            return loaded;
        }, 30000));
        // Before any choice the label reads all programs in bold, and the popup's first row is
        // bold too.
        assertEquals("Все программы", program.getText().toString());
        assertTrue(bold(R.id.spnProgram));
        ListView popup = popupList();
        TextView all = (TextView) popup.getAdapter().getView(0, null, popup).findViewById(R.id.tvProgramName);
        assertTrue(all.getTypeface().isBold());

        // Popup position 3 is the program at index 2, one further along because of the
        // all-programs row; after the choice the label shows its name in a regular face.
        StationServer.Program chosen = StationServer.data().programs.get(2);
        popup.performItemClick(null, 3, 3);
        assertEquals(chosen.name, program.getText().toString());
        assertFalse(bold(R.id.spnProgram));
        // The expected count is the server's recorded episodes of that same program object.
        int episodes = 0;
        for (StationServer.Episode e : StationServer.data().episodes) {
            if (e.program == chosen && e.audio != null) episodes++;
        }
        final int expected = episodes;
        assertTrue(Device.pumpUntil(() -> mList.getAdapter().getCount() == expected, 10000));
        for (int i = 0; i < expected; i++) {
            assertEquals(chosen.name, row(mList, i).getBroadcast().getName());
        }
    }

    private static ListView popupList() {
        // The list inside the popup the application showed last.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) popup.getContentView().findViewById(R.id.list);
    }

    @Test
    public void aDateFromThePickerShowsThatDayAndResetShowsAllTime() {
        mList = openArchive(mActivity);
        View reset = mActivity.findViewById(R.id.btnArchiveResetDay);
        TextView day = (TextView) mActivity.findViewById(R.id.tvArchiveSelectedDay);
        // With no day chosen the label reads all time in bold and the reset button is hidden.
        assertEquals("За всё время", day.getText().toString());
        assertTrue(bold(R.id.tvArchiveSelectedDay));
        assertEquals(View.GONE, reset.getVisibility());

        day.performClick();
        Device.pump(300);
        // The picker opens on today; DatePicker months are zero-based, hence the minus one.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate today = LocalDate.now();
        assertEquals(today.getYear(), dialog.getDatePicker().getYear());
        assertEquals(today.getMonthValue() - 1, dialog.getDatePicker().getMonth());
        assertEquals(today.getDayOfMonth(), dialog.getDatePicker().getDayOfMonth());
        final LocalDate yesterday = today.minusDays(1);
        // Yesterday is set the same zero-based way and confirmed with the positive button.
        dialog.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump(100);

        Date date = Date.from(yesterday.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // The label then shows yesterday as a short weekday and full date in Russian, in a regular
        // face, and the reset button appears.
        assertEquals(new SimpleDateFormat("EE, dd.MM.yyyy", new Locale("ru")).format(date), day.getText().toString());
        assertFalse(bold(R.id.tvArchiveSelectedDay));
        assertEquals(View.VISIBLE, reset.getVisibility());
        // Yesterday's eight episodes but the one whose audio_mp3 is null.
        assertTrue(Device.pumpUntil(() -> mList.getAdapter().getCount() == StationServer.EPISODES_PER_DAY - 1, 10000));
        // Each row's start, read in the device's zone, must fall on yesterday.
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            Date start = new Date(row(mList, i).getBroadcast().getStartAt());
            assertEquals(yesterday, start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        }
        // Fewer than ten rows ask for more pages until the last: then the episodes stop coming.
        final AtomicLong stored = new AtomicLong(System.currentTimeMillis());
        // The observer stamps the time of each change to the broadcasts data, and the wait ends
        // once 1.5 s pass with no change, within 10 s. With no handler the callback runs on
        // whichever thread notified, so the stamp is kept in an AtomicLong.
        mActivity.getContentResolver().registerContentObserver(GMContentProvider.CONTENT_TODAY_BROADCASTS_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        stored.set(System.currentTimeMillis());
                    }
                });
        assertTrue(Device.pumpUntil(() -> System.currentTimeMillis() - stored.get() > 1500, 10000));

        // Reset returns the label and the button to their first state and brings back the full
        // recorded list.
        reset.performClick();
        assertEquals("За всё время", day.getText().toString());
        assertTrue(bold(R.id.tvArchiveSelectedDay));
        assertEquals(View.GONE, reset.getVisibility());
        assertTrue(Device.pumpUntil(() -> mList.getAdapter().getCount() == RECORDED, 10000));
    }

    @Test
    public void anEpisodeWithAnEmptyRecordShowsAMessageAndStays() {
        mList = openArchive(mActivity);
        // The first row carrying StationServer's empty-record id is found by walking the list from
        // the top.
        int position = 0;
        while (row(mList, position).getBroadcast().getId() != StationServer.EMPTY_RECORD_EPISODE_ID) position++;
        assertEquals("", row(mList, position).getBroadcast().getAudioMp3());
        // Tapping it shows the no-record message and leaves the archive fragment showing.
        click(mList, position);
        assertEquals(mActivity.getString(R.string.error_no_record), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(mActivity) instanceof ArchiveFragment);
    }
}
