/*
 * Robolectric tests for the broadcast listen screen. Each test launches the main activity through
 * NewsTest.start, opens an archive row with the ArchiveTest helpers, presses the listen button and
 * drives playback through Device.music. It then checks the screen's labels, the seek bar, the
 * drawer lock and navigation away and back. setUp and tearDown pair the Device set-up done inside
 * start with Device.close, so each test begins from a fresh launch. Expected texts come from
 * StationServer data and the Broadcast that the row holds, not from fixed strings.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalterel.activity.ListenBroadcastActivity;
import ru.dalterel.activity.MainActivity;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.fragment.ArchiveFragment;
import ru.dalterel.fragment.BroadcastListenFragment;
import ru.dalterel.service.MusicPlayerService;

@RunWith(RobolectricTestRunner.class)
public class ListenTest {

    /**
     * Launched fresh for each test by setUp and shared by the helpers below.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() {
        mActivity = NewsTest.start();
    }

    @After
    public void tearDown() {
        Device.close();
    }

    /**
     * Reports the fragment currently displayed, as ArchiveTest.shown finds it for this activity.
     */
    private Fragment shown() {
        return ArchiveTest.shown(mActivity);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds the expected host or guest line as each person's "first last", joined with ", " and
     * with no separator before the first. Two hosts A B and C D give "A B, C D"; an empty list
     * gives "".
     */
    private static String names(StationServer.Episode episode, boolean hosts) {
        StringBuilder sb = new StringBuilder();
        for (StationServer.Person p : hosts ? episode.hosts : episode.guests) {
            sb.append(sb.length() > 0 ? ", " : "").append(p.firstName).append(' ').append(p.lastName);
        }
        return sb.toString();
    }

    /**
     * Gives the lock mode of the start-side drawer. The listen screen is expected to lock it
     * closed, and the archive to unlock it again.
     */
    private int drawerLock() {
        return ((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START);
    }

    /** Opens the archive's row, taps listen and waits until its record plays. */
    private Broadcast listen(int position) {
        ListView list = ArchiveTest.openArchive(mActivity);
        Broadcast broadcast = ArchiveTest.row(list, position).getBroadcast();
        ArchiveTest.click(list, position);
        // The tap must have replaced the archive with the listen fragment, or the listen button
        // below would not be there to click.
        assertTrue(shown() instanceof BroadcastListenFragment);
        mActivity.findViewById(R.id.lb_listen).performClick();
        assertTrue(Device.pumpUntil(() -> Device.music.isPlaying(), 10000));
        return broadcast;
    }

    @Test
    public void anEpisodeOpensItsListenScreenThatPlaysPausesAndSeeks() {
        Broadcast broadcast = listen(0);
        // The episode is found at broadcast id minus one, so the fixture must number broadcasts
        // from 1 in list order.
        StationServer.Episode episode = StationServer.data().episodes.get(broadcast.getId() - 1);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLock());
        assertEquals(episode.program.name, text(mActivity, R.id.lb_title));
        // The expected date is built from the broadcast's start time in millis, formatted as day,
        // full month name and year after a fixed prefix.
        assertEquals("Запись от " + new SimpleDateFormat("dd MMMM yyyy").format(new Date(broadcast.getStartAt())),
                text(mActivity, R.id.lb_date));
        assertEquals(names(episode, true), text(mActivity, R.id.bi_host));
        assertEquals(names(episode, false), text(mActivity, R.id.bi_guest));
        assertEquals("Пауза", text(mActivity, R.id.pl_text));

        // Dragging to the middle seeks there; the bar then follows playback from it.
        final SeekBar seek = (SeekBar) mActivity.findViewById(R.id.lb_seek);
        // The Robolectric shadow exposes the registered listener, so the test calls
        // onProgressChanged with fromUser true, as a real drag would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onProgressChanged(seek, 50, true);
        assertTrue(Device.pumpUntil(() -> seek.getProgress() == 50, 5000));

        mActivity.findViewById(R.id.lb_listen).performClick();
        // A short pump lets the pause take effect before the player state and the label are
        // checked.
        Device.pump(100);
        assertFalse(Device.music.isPlaying());
        assertEquals("Слушать", text(mActivity, R.id.pl_text));
        // A paused record is not sought: it resumes where it was.
        drag.onProgressChanged(seek, 20, true);
        mActivity.findViewById(R.id.lb_listen).performClick();
        assertTrue(Device.music.isPlaying());
        // After playing for a while the bar still reads 50, not 20, which shows the drag made
        // while paused was ignored.
        Device.pump(1500);
        assertEquals(50, seek.getProgress());

        // Back leaves the listen screen, and the pump lets the fragment transaction finish before
        // the archive and the unlocked drawer are checked.
        mActivity.onBackPressed();
        Device.pump(300);
        assertTrue(shown() instanceof ArchiveFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLock());
    }

    @Test
    public void theScreenFollowsFocusPausesAndListenAfterAStopPlaysTheRecordAgain() {
        listen(0);
        // A transient focus loss pauses and a focus gain resumes, and the label switches each time
        // without any pumping.
        Device.music.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Слушать", text(mActivity, R.id.pl_text));
        Device.music.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Пауза", text(mActivity, R.id.pl_text));

        // Prepared again, the record has its length, so a drag to the middle seeks there.
        Device.music.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After a full focus loss the record has to be prepared again, hence the long bounded wait
        // for playback.
        mActivity.findViewById(R.id.lb_listen).performClick();
        assertTrue(Device.pumpUntil(() -> Device.music.isPlaying(), 10000));
        final SeekBar seek = (SeekBar) mActivity.findViewById(R.id.lb_seek);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        assertTrue(Device.pumpUntil(() -> seek.getProgress() == 50, 5000));
    }

    @Test
    public void whileARecordPlaysTheArchiveAndTheNotificationOpenItsListenScreen() {
        Broadcast broadcast = listen(1);
        // Leaves the listen screen while the record is still playing.
        mActivity.onBackPressed();
        Device.pump(500);
        assertTrue(shown() instanceof ArchiveFragment);

        // While a record plays, the archive drawer item leads to that broadcast's listen screen
        // instead of the archive list.
        mActivity.findViewById(R.id.slm_archive).performClick();
        assertTrue(Device.pumpUntil(() -> shown() instanceof BroadcastListenFragment, 5000));
        assertEquals(broadcast.getName(), text(mActivity, R.id.lb_title));

        // Unwraps, through shadows, the intent saved in the foreground notification's
        // PendingIntent. It must target ListenBroadcastActivity and carry the broadcast id as a
        // string extra.
        Intent intent = shadowOf(shadowOf(Device.music).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(ListenBroadcastActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(broadcast.getId()), intent.getStringExtra(MusicPlayerService.EXTRA_BROADCAST_ID));
        // Launching the activity from that intent shows the playing record, with the label still
        // on pause.
        ListenBroadcastActivity listen = Device.launch(ListenBroadcastActivity.class, intent).get();
        Device.pump(300);
        assertEquals(broadcast.getName(), text(listen, R.id.lb_title));
        assertEquals("Пауза", text(listen, R.id.pl_text));
    }
}
