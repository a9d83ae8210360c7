/*
 * Robolectric tests of how broadcast rows are stored, joined with their users and folded back into
 * Broadcast objects. setUp writes three broadcasts at 1000, 2000 and 3000 ms through the content
 * provider and links users to them; the tests read them back through the raw query, ArchiveLoader,
 * TodayBroadcastsAdapter and Broadcast.getTodaysFromDb, and check that the loader and the adapter
 * group the rows alike. Further tests cover loader deliveries that race reloads and restarts, a
 * failed bulk insert, cursor replacement in the adapter, and seeking in the music service. The
 * ranges the loaders and adapter use are exclusive at both ends.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.dalterel.adapter.TodayBroadcastsAdapter;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.dao.UserBroadcastTable;
import ru.dalterel.dao.UserBroadcastTable.UserRole;
import ru.dalterel.service.MusicPlayerService;
import ru.dalterel.system.ArchiveLoader;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.view.TodayBroadcastsItemView;

@RunWith(RobolectricTestRunner.class)
public class BroadcastRulesTest {

    /**
     * The test application, whose content resolver reaches GMContentProvider for every insert and
     * query here.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Broadcasts from 1970, away from the server's: 1001 with a host and two guests, 1002 with a host, 1003 with nobody. */
    @Before
    public void setUp() {
        Device.setUp();
        broadcast(1001, 1000, "901:0", "902:1", "903:1");
        broadcast(1002, 2000, "901:0");
        broadcast(1003, 3000);
    }

    @After
    public void tearDown() {
        Device.close();
    }

    /**
     * Writes one broadcast lasting 500 ms and, for each "userId:role" string, a user named after
     * its id plus the link carrying that role number. Example: "902:1" writes user 902 as Имя902
     * Фамилия and links it to the broadcast with role 1.
     */
    private void broadcast(int id, long startAt, String... users) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("name", "Передача " + id);
        cv.put("start_at", startAt);
        cv.put("end_at", startAt + 500);
        cv.put("audio_mp3", "http://radio.example/media/records/" + id + ".mp3");
        mApp.getContentResolver().insert(GMContentProvider.CONTENT_TODAY_BROADCASTS_URI, cv);
        for (String user : users) {
            int userId = Integer.parseInt(user.split(":")[0]);
            cv = new ContentValues();
            cv.put("_id", userId);
            cv.put("first_name", "Имя" + userId);
            cv.put("last_name", "Фамилия");
            mApp.getContentResolver().insert(GMContentProvider.CONTENT_USERS_URI, cv);
            UserBroadcastTable.putToDb(mApp, userId, id, Integer.parseInt(user.split(":")[1]));
        }
    }

    /**
     * The order argument is only a direction with a leading space; a null order is expected to
     * sort ascending, as the third check of the join test shows.
     */
    private Cursor query(String selection, String[] args, String order) {
        return mApp.getContentResolver().query(GMContentProvider.CONTENT_TODAY_BROADCASTS_URI, null, selection, args, order);
    }

    /**
     * Collects b_id row by row, keeping repeats, so a broadcast with three users appears three
     * times.
     */
    private static List<Integer> ids(Cursor cursor) {
        List<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(cursor.getInt(cursor.getColumnIndex("b_id")));
        return ids;
    }

    @Test
    public void theBroadcastQueryJoinsOneRowPerUserFilteredBySelectionAndSortedByStart() {
        // Below 5000, 1001 gives three rows (a host and two guests), 1002 one, and 1003 none,
        // since it has no users to join.
        assertEquals(List.of(1001, 1001, 1001, 1002), ids(query("b_begin<?", new String[]{"5000"}, " ASC")));
        assertEquals(List.of(1002, 1001, 1001, 1001), ids(query("b_begin<? AND name<>?", new String[]{"5000", "x"}, " DESC")));
        assertEquals(List.of(1001, 1001, 1001, 1002), ids(query("b_begin<?", new String[]{"5000"}, null)));
        // Only the two guest links of 1001 match; the first row carries the broadcast's own
        // columns next to guest 902's name.
        Cursor guests = query("b_id=? AND u_role=?", new String[]{"1001", String.valueOf(UserRole.GUEST.ordinal())}, " ASC");
        assertEquals(2, guests.getCount());
        guests.moveToFirst();
        assertEquals("Передача 1001", guests.getString(guests.getColumnIndex("name")));
        assertEquals(1000, guests.getLong(guests.getColumnIndex("b_begin")));
        assertEquals("Имя902", guests.getString(guests.getColumnIndex("u_firstname")));
        // Without a selection every joined row comes, the server's broadcasts too.
        assertTrue(ids(query(null, null, " ASC")).containsAll(List.of(1001, 1002)));
    }

    /** The archive's loader of broadcasts starting in that range, delivering to the callbacks. */
    private ArchiveLoader loader(ArchiveLoader.AsyncListener callbacks, String... startRange) {
        // Both bounds are exclusive, and the range values come as strings, the type selection
        // arguments take.
        return new ArchiveLoader(callbacks, mApp, "b_begin>? AND b_begin<?", startRange, " ASC");
    }

    /**
     * Callbacks that add a copy of each delivered list to result; their loaders list the
     * broadcasts from the "from" argument to 5000.
     */
    private ArchiveLoader.AsyncListener callbacks(final List<List<Broadcast>> result) {
        return new ArchiveLoader.AsyncListener() {
            @Override
            public void onDeliverObjects(ArrayList<Broadcast> items) {
                // A copy keeps each delivery as it was at that moment, whatever the loader does
                // with its list afterwards.
                result.add(new ArrayList<>(items));
            }

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // A restart's bundle supplies the lower bound; the upper one is fixed at 5000.
                return loader(this, args.getString("from"), "5000");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        };
    }

    /** The broadcasts both the archive's loader and the schedule's adapter fold from the rows. */
    private List<List<Broadcast>> grouped(String... startRange) {
        final List<List<Broadcast>> result = new ArrayList<>();
        ArchiveLoader loader = loader(callbacks(result), startRange);
        // The loader runs on this thread and its load is handed straight to delivery, so the
        // callbacks record its list before the adapter is built.
        loader.deliverResult(loader.loadInBackground());

        final TodayBroadcastsAdapter adapter = new TodayBroadcastsAdapter(mApp);
        // The adapter reads the same rows; the 300 ms pump lets any work posted by the cursor
        // change run before its views are built.
        adapter.changeCursor(query("b_begin>? AND b_begin<?", startRange, " ASC"));
        Device.pump(300);
        List<Broadcast> parsed = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built with no view to reuse and a fresh parent, and the broadcast
            // bound to it is read back.
            parsed.add(((TodayBroadcastsItemView) adapter.getView(i, null, new FrameLayout(mApp))).getData());
        }
        result.add(parsed);
        return result;
    }

    @Test
    public void rowsOfOneBroadcastFoldIntoItWithItsHostsAndGuests() {
        // The loader's list and the adapter's are checked alike: 1001 with one host and guests 902
        // and 903 in that order, 1002 with a host only, and 1003 absent for want of users.
        for (List<Broadcast> broadcasts : grouped("0", "5000")) {
            assertEquals(2, broadcasts.size());
            Broadcast first = broadcasts.get(0);
            assertEquals(1001, first.getId());
            assertEquals(1, first.getHosts().size());
            assertEquals("Имя901", first.getHosts().get(0).getFirstName());
            assertEquals(2, first.getGuests().size());
            assertEquals("Имя903", first.getGuests().get(1).getFirstName());
            assertEquals(1002, broadcasts.get(1).getId());
            assertEquals(1, broadcasts.get(1).getHosts().size());
            assertTrue(broadcasts.get(1).getGuests().isEmpty());
        }
        // One row gives one broadcast, no rows none.
        for (List<Broadcast> broadcasts : grouped("1500", "5000")) {
            assertEquals(1, broadcasts.size());
            assertEquals(1002, broadcasts.get(0).getId());
            assertEquals(1, broadcasts.get(0).getHosts().size());
        }
        // From 2500 only 1003 is in range, and with no users it has no joined rows, so both lists
        // are empty.
        for (List<Broadcast> broadcasts : grouped("2500", "5000")) {
            assertTrue(broadcasts.isEmpty());
        }
        // Today's list, too, has each broadcast once.
        Calendar today = Calendar.getInstance();
        // Hour 1 of the current day puts 1004 on today; its three user rows must still yield a
        // single broadcast.
        today.set(Calendar.HOUR_OF_DAY, 1);
        broadcast(1004, today.getTimeInMillis(), "901:0", "902:1", "903:1");
        int count = 0;
        for (Broadcast broadcast : Broadcast.getTodaysFromDb(mApp)) {
            if (broadcast.getId() == 1004) count++;
        }
        assertEquals(1, count);
    }

    /** A reload fills its list while the cached cursor is delivered with the last complete one. */
    @Test
    public void aDeliveryDuringAReloadGetsACompleteList() throws Exception {
        List<List<Broadcast>> delivered = new ArrayList<>();
        final ArchiveLoader loader = loader(callbacks(delivered), "0", "5000");
        // A first complete load runs before the race starts; each cursor is closed at once, since
        // only the folded list is checked.
        loader.loadInBackground().close();
        Thread reloads = new Thread(() -> {
            for (int i = 0; i < 100; i++) loader.loadInBackground().close();
        });
        // While the other thread reloads 100 times, this thread keeps delivering with null, so a
        // delivery that caught a half-filled list would show fewer than two broadcasts.
        reloads.start();
        while (reloads.isAlive()) loader.deliverResult(null);
        for (List<Broadcast> broadcasts : delivered) assertEquals(2, broadcasts.size());
    }

    /** A restart after a load has finished, before that load is delivered, ends in the new loader's list. */
    @Test
    public void aRestartWhileAFinishedLoadAwaitsDeliveryStillDeliversTheNewList() throws Exception {
        final List<List<Broadcast>> delivered = new ArrayList<>();
        ArchiveLoader.AsyncListener callbacks = callbacks(delivered);
        // A plain FragmentActivity supplies a LoaderManager driven by the main looper.
        LoaderManager loaders = Device.launch(FragmentActivity.class, null).get().getSupportLoaderManager();
        // The first restart, from 1500, must deliver once, with just 1002, before the race is set
        // up.
        loaders.restartLoader(0, from("1500"), callbacks);
        assertTrue(Device.pumpUntil(() -> delivered.size() == 1, 5000));
        loaders.restartLoader(0, from("2500"), callbacks);
        // The main looper stands still: the load finishes, and its delivery waits in the queue.
        Thread.sleep(500);
        // From 0 the range holds 1001 and 1002, so the last delivery must have two broadcasts; a
        // list from the 2500 restart would be empty.
        loaders.restartLoader(0, from("0"), callbacks);
        assertTrue(Device.pumpUntil(() -> delivered.get(delivered.size() - 1).size() == 2, 5000));
    }

    private static Bundle from(String startAt) {
        Bundle args = new Bundle();
        args.putString("from", startAt);
        return args;
    }

    /** A batch that fails on a row leaves the database to the next writer and reader. */
    @Test
    public void aFailedBatchEndsItsTransaction() throws Exception {
        // Naming a column the users table lacks makes the bulk insert fail on its only row.
        ContentValues bad = new ContentValues();
        bad.put("_id", 904);
        bad.put("no_such_column", 1);
        assertThrows(SQLiteException.class, () -> mApp.getContentResolver()
                .bulkInsert(GMContentProvider.CONTENT_USERS_URI, new ContentValues[]{bad}));
        // The read runs on another thread with a 10 s limit, so a transaction still held by the
        // failed batch shows up as a timeout instead of a hang; 1001's three joined rows must come
        // back.
        Future<Integer> elsewhere = Executors.newSingleThreadExecutor().submit(() -> {
            try (Cursor users = query("b_id=?", new String[]{"1001"}, " ASC")) {
                return users.getCount();
            }
        });
        assertEquals(3, (int) elsewhere.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aNewCursorReplacesTheSchedulesRowsAndTheOldOneIsClosed() {
        TodayBroadcastsAdapter adapter = new TodayBroadcastsAdapter(mApp);
        // The first cursor, below 1500, holds 1001; the second holds only 1002, since 1003 has no
        // users.
        Cursor first = query("b_begin>? AND b_begin<?", new String[]{"0", "1500"}, " ASC");
        adapter.changeCursor(first);
        adapter.changeCursor(query("b_begin>? AND b_begin<?", new String[]{"1500", "5000"}, " ASC"));
        Device.pump(300);
        assertEquals(1, adapter.getCount());
        assertEquals(1002, ((TodayBroadcastsItemView) adapter.getView(0, null, new FrameLayout(mApp))).getData().getId());
        // Replacing the cursor must close the old one.
        assertTrue(first.isClosed());
    }

    @Test
    public void seekingMovesPlaybackToThatShareOfTheRecord() {
        // A one-slot array lets the listener store the last reported share; -1 marks that no
        // report has come yet.
        final float[] progress = {-1};
        Device.music.setListener(new MusicPlayerService.OnPlayerChangeListener() {
            @Override
            public void onPrepare(boolean prepare) {
            }

            @Override
            public void onPlay(boolean play) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onProgressChange(String stream, float percent) {
                progress[0] = percent;
            }
        });
        // The record must be playing, within 10 s, before any seek.
        Device.music.playPauseStream("http://radio.example/media/records/1.mp3");
        assertTrue(Device.pumpUntil(() -> Device.music.isPlaying(), 10000));
        for (float share : new float[]{0.25f, 0.75f, 0f}) {
            Device.music.seekMusic(share);
            // The reset comes after the seek, so only a report delivered during the wait counts;
            // each must lie within half a percent of the share asked for.
            progress[0] = -1;
            assertTrue(Device.pumpUntil(() -> progress[0] >= 0, 3000));
            assertEquals(share, progress[0], 0.005);
        }
        // Stopping at the end keeps playback from running on past the test.
        Device.music.stopPlaying();
    }
}
