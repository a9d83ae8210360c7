/*
 * Tests the rules the Air section depends on, mostly on objects built directly rather than through
 * screens. It covers how FlipperBroadcastInfo turns panels, how GMApplication picks the current
 * and next broadcast from a day's list, how Broadcast reads episode JSON, how MusicPlayerService
 * answers audio focus changes, and how a stream that cannot be opened is reported. episode and at
 * build broadcasts at moments relative to now, so the rules are checked against the real clock.
 * Two tests call Device.setUp, and tearDown closes Device after every test.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.dao.BaseTableDao;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.service.MusicPlayerService;
import ru.dalterel.system.Const;
import ru.dalterel.system.GMApplication;
import ru.dalterel.view.FlipperBroadcastInfo;

/** The rules and error paths the Air section rests on. */
@RunWith(RobolectricTestRunner.class)
public class AirRulesTest {

    /**
     * audio is spliced in unquoted, so "null" gives a JSON null and a URL would have to bring its
     * own quotes; the id appears only in resource_uri and in the name.
     */
    private static JsonObject episode(int id, String audio, String start, String end) {
        return JsonParser.parseString("{\"audio_mp3\":" + audio + ",\"start_at\":\"" + start + "\",\"end_at\":\""
                + end + "\",\"guests\":[],\"hosts\":[],\"resource_uri\":\"/api/v1/broadcast_episodes/" + id
                + "/\",\"theme\":\"Тема\",\"broadcast\":{\"name\":\"Передача " + id
                + "\",\"description\":\"Описание\"}}").getAsJsonObject();
    }

    /** A broadcast from minutes before or after now to another such moment. */
    private static Broadcast at(int id, int fromMinutes, int toMinutes) {
        long now = System.currentTimeMillis();
        // For example, at(1, -30, 30) runs from half an hour ago to half an hour ahead, so it is
        // on air; the L keeps the minutes-to-milliseconds product a long.
        return new Broadcast(episode(id, "null",
                BaseTableDao.DATE_FORMAT.format(new Date(now + fromMinutes * 60000L)),
                BaseTableDao.DATE_FORMAT.format(new Date(now + toMinutes * 60000L))));
    }

    @After
    public void tearDown() {
        Device.close();
    }

    @Test
    public void theBroadcastInfoStandsStillWithOnePanelAndTurnsAgainWithMore() {
        FlipperBroadcastInfo info = new FlipperBroadcastInfo(RuntimeEnvironment.getApplication(), null);
        ViewFlipper flipper = (ViewFlipper) info.findViewById(R.id.bi_flipper);
        // As its autoStart does once it is shown.
        flipper.startFlipping();
        // On air without hosts or guests, and the next one: one panel, which stays.
        info.setBroadcast(at(1, -30, 30), at(2, 30, 90));
        assertEquals(1, flipper.getChildCount());
        assertFalse(flipper.isFlipping());
        // Built from the station data's first episode, which must yield more panels; setting it
        // must restart flipping.
        Broadcast hosted = new Broadcast(JsonParser.parseString(StationServer.toJson(
                StationServer.episodeJson(StationServer.data().episodes.get(0)))).getAsJsonObject());
        info.setBroadcast(hosted, at(2, 30, 90));
        assertTrue(flipper.getChildCount() > 1);
        assertTrue(flipper.isFlipping());
    }

    @Test
    public void currentIsTheOneOnAirOrUpcomingAndNextFollowsIt() {
        GMApplication app = (GMApplication) RuntimeEnvironment.getApplication();
        // A fresh application has no day's list, so both are null.
        assertNull(app.getCurrentBroadcast());
        assertNull(app.getNextBroadcast());

        // Before the day's first broadcast, with no anchor yet, the first is next.
        Broadcast upcoming = at(3, 30, 90);
        Broadcast later = at(4, 120, 180);
        app.setTodayBroadcasts(new ArrayList<>(Arrays.asList(upcoming, later)));
        assertNull(app.getCurrentBroadcast());
        assertSame(upcoming, app.getNextBroadcast());

        Broadcast past = at(1, -180, -120);
        Broadcast ended = at(2, -90, -30);
        app.setTodayBroadcasts(new ArrayList<>(Arrays.asList(past, ended)));
        // With every broadcast over, there is neither a current nor a next one.
        assertNull(app.getCurrentBroadcast());
        assertNull(app.getNextBroadcast());

        app.setTodayBroadcasts(new ArrayList<>(Arrays.asList(past, upcoming, later)));
        // Once a broadcast earlier in the day has passed, the first upcoming one counts as current
        // and the one after it as next.
        assertSame(upcoming, app.getCurrentBroadcast());
        assertSame(later, app.getNextBroadcast());

        Broadcast onAir = at(5, -30, 30);
        app.setTodayBroadcasts(new ArrayList<>(Arrays.asList(past, onAir, later)));
        // A broadcast on air is current, even with an earlier one in the list.
        assertSame(onAir, app.getCurrentBroadcast());
        assertSame(later, app.getNextBroadcast());

        // A list read again after the day's last end has no next, whatever the last anchor was.
        app.setTodayBroadcasts(new ArrayList<>(Arrays.asList(past, ended)));
        assertNull(app.getNextBroadcast());
    }

    @Test
    public void episodeJsonGivesTheIdFromResourceUriANullRecordAndZeroForABadDate() {
        JsonObject json = episode(42, "null", "2026-03-05T18:30:00", "2026-03-05T21:00:00");
        Broadcast broadcast = new Broadcast(json);
        assertEquals(42, broadcast.getId());
        assertNull(broadcast.getAudioMp3());
        assertEquals("Передача 42", broadcast.getName());
        // GregorianCalendar months are zero-based, so 2 matches the string's 03; the time is read
        // in the default time zone.
        assertEquals(new GregorianCalendar(2026, 2, 5, 18, 30).getTimeInMillis(), broadcast.getStartAt());

        ContentValues row = Broadcast.parseFromJson(json);
        assertEquals("42", row.getAsString(BaseTableDao.ID));
        assertTrue(row.containsKey(Broadcast.COLUMN_AUDIO_MP3));
        // containsKey tells a key holding null from a missing one: the audio column is present,
        // with null.
        assertNull(row.get(Broadcast.COLUMN_AUDIO_MP3));

        json.addProperty(Broadcast.COLUMN_START_AT, "вчера вечером");
        assertEquals(0, new Broadcast(json).getStartAt());
        // The cast unboxes getAsLong's Long so that assertEquals(long, long) is chosen rather than
        // the Object overload.
        assertEquals(0, (long) Broadcast.parseFromJson(json).getAsLong(Broadcast.COLUMN_START_AT));
    }

    @Test
    public void audioFocusPausesDucksResumesAndStops() {
        Device.setUp();
        MusicPlayerService music = Device.music;
        // playStop starts the stream; the wait lets the player begin before focus changes.
        music.playStop(Const.AUDIO_STREAM);
        assertTrue(Device.pumpUntil(music::isPlaying, 5000));

        music.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(music.isPlaying());
        music.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus after a transient loss resumes the same stream.
        assertTrue(music.isThisPlaying(Const.AUDIO_STREAM));
        music.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss leaves playback running.
        assertTrue(music.isPlaying());
        // Focus coming back resumes neither what the user paused nor what a loss stopped.
        music.playPauseStream(Const.AUDIO_STREAM);
        music.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(music.isPlaying());
        music.playPauseStream(Const.AUDIO_STREAM);
        assertTrue(music.isPlaying());
        music.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(music.isPlaying());
        // A permanent loss also takes the service out of the foreground.
        assertTrue(shadowOf(music).isForegroundStopped());
        music.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(music.isPlaying());

        // The ended service gives the focus back.
        Device.close();
        AudioManager am = (AudioManager) music.getSystemService(Context.AUDIO_SERVICE);
        // Closing Device ends the service, which must abandon focus with itself as the listener.
        assertSame(music, shadowOf(am).getLastAbandonedAudioFocusListener());
    }

    /** A stream the server doesn't have, and no stream at all: both reach AirFragment.onError. */
    @Test
    public void aStreamThatCannotBeOpenedShowsTheErrorAndResetsTheQuality() {
        GMApplication app = (GMApplication) RuntimeEnvironment.getApplication();
        Device.setUp();
        MainActivity activity = Device.launch(MainActivity.class, null).get();
        String error = activity.getString(R.string.error_play);
        // One URL with nothing behind it and one empty string; both must end in the same error.
        for (String broken : new String[]{"http://media.radio-station.example:8000/missing.mp3", ""}) {
            app.getSettings().setQuality(broken);
            // The Air screen reads the quality when it is built.
            activity.findViewById(R.id.slm_air).performClick();
            Device.pump(300);
            // Cleared so that a toast from an earlier round cannot satisfy the wait.
            ShadowToast.reset();
            activity.findViewById(R.id.cb_listen_new).performClick();
            assertTrue(Device.pumpUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 7000));
            assertFalse(Device.music.isPlaying());
            // After the failure the quality setting is set back to AUDIO_STREAM.
            assertEquals(Const.AUDIO_STREAM, app.getSettings().getQuality());
        }
    }
}
