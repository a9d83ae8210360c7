/*
 * Robolectric tests that launch the main screen and check what its Air section shows and starts:
 * the on-air and next broadcast, stream playback, channel tabs, stream quality, the news carousel,
 * the video screen and the call, message and vote buttons. Each test begins from a freshly
 * launched MainActivity and ends with Device.close. The expected broadcast is worked out from the
 * same server data the app loads, so the check holds at any time of day. Intents are taken one at
 * a time from the activity's queue of started intents, so the checks follow the order of the
 * clicks.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalterel.NewsTest.text;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.activity.VideoActivity;
import ru.dalterel.dao.BaseTableDao;
import ru.dalterel.dao.News;
import ru.dalterel.network.ServerConstants;
import ru.dalterel.service.MusicPlayerService;
import ru.dalterel.system.Const;
import ru.dalterel.system.GMApplication;
import ru.dalterel.view.AirNewsItemView;

/** The Air section's jobs, from the start of the app against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AirTest {

    /**
     * The main screen launched anew for each test; the click and intent helpers all work on it.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // Setup comes first because the launch goes through Device; the 500 ms pump then gives the
        // screen's first loads and layout time to run before a test reads a view.
        Device.setUp();
        mActivity = Device.launch(MainActivity.class, null).get();
        Device.pump(500);
    }

    @After
    public void tearDown() {
        Device.close();
    }

    /**
     * The running application as GMApplication, whose loaded broadcasts and settings the tests
     * read.
     */
    private static GMApplication app() {
        return (GMApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The 100 ms pump after the click lets work posted by the click handler finish before the
     * caller asserts.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        Device.pump(100);
    }

    /**
     * Takes, and so removes, the next intent the main activity started, then checks its action
     * and, when a scheme is given, its data URI's scheme; null skips the data check for intents
     * such as a mail send that carry no URI. Each call consumes one intent, so calls must match
     * the clicks in number and order.
     */
    private Intent started(String action, String scheme) {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        if (scheme != null) {
            assertEquals(scheme, intent.getData().getScheme());
        }
        return intent;
    }

    /**
     * The popup the application showed most recently, checked to be on screen before its content
     * is used.
     */
    private static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /**
     * Parses the episode's time string under the key with the same format as the app's
     * BaseTableDao, giving epoch milliseconds to compare with the clock.
     */
    private static long date(JsonObject episode, String key) throws Exception {
        return BaseTableDao.DATE_FORMAT.parse(episode.get(key).getAsString()).getTime();
    }

    @Test
    public void showsTheBroadcastOnAirItsHostsAndTheNextOne() throws Exception {
        // Today's schedule is fetched straight from the server URL the app uses, apart from the
        // app's own copy, and read from its "objects" array.
        JsonArray today;
        try (InputStreamReader in = new InputStreamReader(
                new URL(ServerConstants.GET_TODAY_BROADCASTS_URL).openStream(), StandardCharsets.UTF_8)) {
            today = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("objects");
        }
        // On air, or the upcoming one after an earlier one has ended; none before the first (which
        // is then next) or after the last.
        long now = System.currentTimeMillis();
        JsonObject current = null;
        JsonObject next = null;
        // The first episode that has not ended decides both panels. Example with episodes 9–10 and
        // 10–11: at 10:30 the first has ended, so the second (i = 1) is current and next is null;
        // at 8:00 the first has not started and i = 0, so it becomes next and current stays null;
        // at 12:00 the loop finds nothing and both stay null.
        for (int i = 0; i < today.size(); i++) {
            JsonObject episode = today.get(i).getAsJsonObject();
            if (date(episode, "end_at") > now) {
                if (i > 0 || date(episode, "start_at") < now) {
                    current = episode;
                    next = i + 1 < today.size() ? today.get(i + 1).getAsJsonObject() : null;
                } else {
                    next = episode;
                }
                break;
            }
        }
        int count = today.size();
        // The panels are only checked once the app holds as many broadcasts as the server
        // returned, within 10 s; the extra 300 ms lets the views bind that list.
        assertTrue(Device.pumpUntil(() -> app().getTodayBroadcasts() != null
                && app().getTodayBroadcasts().size() == count, 10000));
        Device.pump(300);

        View main = mActivity.findViewById(R.id.broadcast_main);
        // With nothing on air the title is expected to be empty.
        assertEquals(current == null ? "" : current.getAsJsonObject("broadcast").get("name").getAsString(),
                text(main, R.id.cb_title));
        if (next == null) {
            // The last of the day: the flipper drops its next panel.
            assertNull(main.findViewById(R.id.bi_next));
        } else {
            assertEquals(next.getAsJsonObject("broadcast").get("name").getAsString(), text(main, R.id.bi_next));
        }
        if (current != null) {
            // Hosts appear as "first last" pairs joined by a comma and a space, in the server's
            // order.
            List<String> hosts = new ArrayList<>();
            for (JsonElement host : current.getAsJsonArray("hosts")) {
                hosts.add(host.getAsJsonObject().get("first_name").getAsString() + " "
                        + host.getAsJsonObject().get("last_name").getAsString());
            }
            assertEquals(String.join(", ", hosts), text(main, R.id.bi_host));
        }
    }

    @Test
    public void listenPlaysTheMainStreamUntilASecondTap() {
        View listen = mActivity.findViewById(R.id.cb_listen_new);
        // The first tap on the main listen button starts AUDIO_STREAM.
        listen.performClick();
        // The notification posted while the stream prepares has the small icon a device requires.
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1).getSmallIcon());
        // Only after the stream is playing does the label read pause and the service hold a
        // foreground notification.
        assertTrue(Device.pumpUntil(() -> Device.music.isThisPlaying(Const.AUDIO_STREAM), 5000));
        assertEquals(mActivity.getString(R.string.cb_pause), text(listen, R.id.pl_text));
        assertNotNull(shadowOf(Device.music).getLastForegroundNotification());

        // A second tap on the same button stops playback, turns the label back to listen and takes
        // the service out of the foreground.
        listen.performClick();
        Device.pump(100);
        assertFalse(Device.music.isPlaying());
        assertEquals(mActivity.getString(R.string.cb_listen), text(listen, R.id.pl_text));
        assertTrue(shadowOf(Device.music).isForegroundStopped());
    }

    @Test
    public void channelTabsSwitchAndEachChannelPlaysItsOwnStream() {
        ViewFlipper flipper = (ViewFlipper) mActivity.findViewById(R.id.air_flipper);
        int[] tabs = {R.id.air_chanel_1, R.id.air_chanel_2, R.id.air_chanel_3, R.id.air_chanel_4};
        // Going from the last tab back to the first makes every click after the first move the
        // flipper off the child just shown, so no check passes by the flipper staying put; tab i
        // must show child i.
        for (int i = tabs.length - 1; i >= 0; i--) {
            click(tabs[i]);
            assertEquals(i, flipper.getDisplayedChild());
        }
        View nativeView = mActivity.findViewById(R.id.broadcast_native);
        View russian = mActivity.findViewById(R.id.broadcast_russian);
        String pause = mActivity.getString(R.string.cb_pause);
        nativeView.findViewById(R.id.ob_listen).performClick();
        assertTrue(Device.pumpUntil(() -> pause.equals(text(nativeView, R.id.pl_text)), 5000));
        // Starting the Russian channel stops the native one: after it plays, the native panel's
        // label is back to listen.
        russian.findViewById(R.id.ob_listen).performClick();
        assertTrue(Device.pumpUntil(() -> pause.equals(text(russian, R.id.pl_text)), 5000));
        assertEquals(mActivity.getString(R.string.cb_listen), text(nativeView, R.id.pl_text));

        // A channel's email button sends mail with no data URI, hence the null scheme; the first
        // recipient is checked by its domain only.
        russian.findViewById(R.id.ob_email).performClick();
        String[] to = started(Intent.ACTION_SEND, null).getStringArrayExtra(Intent.EXTRA_EMAIL);
        assertTrue(to[0].endsWith("@station.example"));
    }

    @Test
    public void qualityChosenOnALongPressIsStoredAndPlayedOnAir() {
        // A long press on the listen button opens the quality popup; choosing the low option
        // closes it and stores AUDIO_STREAM_16 in the settings.
        mActivity.findViewById(R.id.cb_listen_new).performLongClick();
        PopupWindow popup = popup();
        popup.getContentView().findViewById(R.id.stream_low).performClick();
        assertFalse(popup.isShowing());
        assertEquals(Const.AUDIO_STREAM_16, app().getSettings().getQuality());

        // Coming back to Air through the drawer and tapping listen must then play the stored
        // quality's stream, not the default one.
        click(R.id.slm_air);
        click(R.id.cb_listen_new);
        assertTrue(Device.pumpUntil(() -> Device.music.isThisPlaying(Const.AUDIO_STREAM_16), 5000));
    }

    @Test
    public void newsCarouselTurnsByItselfAndATapOpensThatNews() {
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
        // The carousel holds ten pages once the news have loaded; the modulo lets the expected
        // next page wrap from the last back to the first.
        assertTrue(Device.pumpUntil(() -> pager.getAdapter().getCount() == 10, 5000));
        int first = pager.getCurrentItem();
        assertTrue(Device.pumpUntil(() -> pager.getCurrentItem() == (first + 1) % 10, 7000));

        // The pager's first child view is tapped, and the reading screen must receive the news
        // whose title that view shows, whichever page it is.
        AirNewsItemView page = (AirNewsItemView) pager.getChildAt(0);
        page.performClick();
        Intent reading = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), reading.getComponent().getClassName());
        assertEquals(text(page, R.id.ani_text), ((News) reading.getSerializableExtra("EXTRA_NEWS")).title);
        // Back on Air, it turns again.
        Device.sActivities.peek().pause().resume();
        // The count restarts from the page shown after the resume, so the check does not depend on
        // how far the carousel moved before the tap.
        int shown = pager.getCurrentItem();
        assertTrue(Device.pumpUntil(() -> pager.getCurrentItem() == (shown + 1) % 10, 7000));
    }

    @Test
    public void watchStopsTheAudioAndTheVideoScreenPlaysTheVideoStream() {
        // Audio must be playing first so the watch tap can be seen to stop it.
        click(R.id.cb_listen_new);
        assertTrue(Device.pumpUntil(() -> Device.music.isPlaying(), 5000));
        click(R.id.cb_see_main);
        assertFalse(Device.music.isPlaying());
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // The video screen is handed an HLS playlist stream, ending in .m3u8, in the VIDEO_STREAM
        // extra.
        String stream = intent.getStringExtra(VideoActivity.VIDEO_STREAM);
        assertTrue(stream.endsWith(".m3u8"));

        // The video screen is launched with the very intent the main screen started; its VideoView
        // must be set to that stream, and the music service must have been stopped.
        VideoActivity video = Device.launch(VideoActivity.class, intent).get();
        Device.pump(300);
        assertEquals(stream, shadowOf((VideoView) video.findViewById(R.id.video_views)).getVideoPath());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MusicPlayerService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void callSmsTweetAndVoteStartTheirIntents() {
        // Each click starts one intent, consumed here in the same order: a call, an SMS, a tweet
        // link opened for viewing, then after a vote choice another call.
        click(R.id.mb_call);
        started(Intent.ACTION_CALL, "tel");
        click(R.id.mb_sms);
        started(Intent.ACTION_SENDTO, "smsto");
        click(R.id.mb_twitter);
        assertTrue(started(Intent.ACTION_VIEW, "https").getDataString().contains("twitter.com/intent/tweet?text="));
        click(R.id.mb_vote);
        PopupWindow vote = popup();
        // Choosing the second option closes the vote popup and places a call to that option's
        // number.
        vote.getContentView().findViewById(R.id.vote_two).performClick();
        assertFalse(vote.isShowing());
        assertEquals("tel:80000000002", started(Intent.ACTION_CALL, "tel").getDataString());
    }
}
