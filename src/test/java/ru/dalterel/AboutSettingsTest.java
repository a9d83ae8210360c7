/*
 * Drives MainActivity under Robolectric against the station's HTTP server, checking the About and
 * Settings screens, push registration and the requests behind them. Each test starts from a
 * freshly launched activity and closes Device afterwards. open clicks a menu item, lets the app
 * run and returns a view of the screen it shows. server reads the server's own state to check what
 * the app changed there. send runs a request through the activity's SpiceManager and waits for its
 * outcome.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.network.LoadTodayBroadcastsRequest;
import ru.dalterel.network.PostAirMessage;
import ru.dalterel.network.RegisterGCMRequest;
import ru.dalterel.network.UnRegisterGCMRequest;
import ru.dalterel.system.Const;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.GMSettings;
import ru.dalterel.system.GoogleCloudMessagingManager;

@RunWith(RobolectricTestRunner.class)
public class AboutSettingsTest {

    private MainActivity mActivity;

    @Before
    public void setUp() {
        Device.setUp();
        mActivity = Device.launch(MainActivity.class, null).get();
    }

    @After
    public void tearDown() {
        Device.close();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T open(int item, int view) {
        mActivity.findViewById(item).performClick();
        // The screen is shown through a fragment transaction, so its views exist only after some
        // pumping.
        Device.pump(500);
        return (T) mActivity.findViewById(view);
    }

    /** The server's answer to a GET of that path, or null when it has no such thing. */
    private static String server(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://radio-station.example" + path).openConnection();
            // A null resource is allowed in try-with-resources and is simply not closed, so a
            // non-200 answer returns null.
            try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : null) {
                return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            // Unchecked, so server can be called inside the pumpUntil conditions.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void aboutShowsTheHostsAndOpensTheStationsPages() {
        // Only the hosts, not the guests the Air screen's broadcasts stored.
        TwoWayGridView gallery = open(R.id.slm_about, R.id.gvGallery);
        // The gallery fills in after its data loads, so the test waits for all five hosts;
        // clicking the third one must show its name in the description.
        assertTrue(Device.pumpUntil(() -> gallery.getChildCount() == 5, 10000));
        TextView name = (TextView) mActivity.findViewById(R.id.descr_textview);
        assertEquals("Анна Соколова", name.getText().toString());
        gallery.getChildAt(2).performClick();
        assertEquals("Екатерина Белова", name.getText().toString());

        int[] rows = {R.id.llFB, R.id.llTwit, R.id.llInstag, R.id.llVK};
        String[] links = {"https://www.facebook.com/exampleradio", "https://twitter.com/exampleradio",
                "http://instagram.com/exampleradio", "http://vk.com/exampleradio"};
        // rows and links go pairwise: each row click must start an ACTION_VIEW intent on the link
        // at the same index.
        for (int i = 0; i < rows.length; i++) {
            mActivity.findViewById(rows[i]).performClick();
            Intent link = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(links[i], link.getDataString());
        }
        // Today's broadcasts, stored again as at every start, leave their hosts' flag as it was.
        assertFalse(send(new LoadTodayBroadcastsRequest(mActivity)) instanceof SpiceException);
        try (Cursor hosts = mActivity.getContentResolver().query(GMContentProvider.CONTENT_USERS_URI, null,
                "is_host=?", new String[]{"1"}, null)) {
            assertEquals(5, hosts.getCount());
        }
    }

    @Test
    public void pushCheckboxesRegisterThisDeviceAndKeepTheirState() {
        // The same id the app registers with, so the paths below name this device.
        String id = GoogleCloudMessagingManager.getRegistrationId(mActivity);
        String[] lists = {"news", "interviews"};
        int[] boxes = {R.id.checkNews, R.id.checkInterviews};
        open(R.id.slm_settings, R.id.checkNews);
        for (int i = 0; i < boxes.length; i++) {
            mActivity.findViewById(boxes[i]).performClick();
            String device = "/api/v1/devices/gcm/" + lists[i] + "/" + id + "/";
            // Checking a box registers the device for that list on the server; the device's path
            // exists once that request is done.
            assertTrue(Device.pumpUntil(() -> server(device) != null, 10000));
        }
        // Shown again, Settings restores both (and registers again).
        open(R.id.slm_about, R.id.gvGallery);
        // Leaving for About and coming back rebuilds Settings, which must read the saved choices.
        open(R.id.slm_settings, R.id.checkNews);
        Device.pump(1000);
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = (CheckBox) mActivity.findViewById(boxes[i]);
            assertTrue(box.isChecked());
            box.performClick();
            String device = "/api/v1/devices/gcm/" + lists[i] + "/" + id + "/";
            // Unchecking unregisters, so the path must disappear from the server.
            assertTrue(Device.pumpUntil(() -> server(device) == null, 10000));
        }
        GMSettings settings = new GMSettings(mActivity);
        assertFalse(settings.isSettingsNews() || settings.isSettingsInterviews());
    }

    @Test
    public void theQualityChosenInSettingsIsTheAirStream() {
        TextView quality = open(R.id.slm_settings, R.id.set_quality);
        assertEquals(mActivity.getString(R.string.quality_best), quality.getText().toString());
        quality.performClick();
        PopupWindow popup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        // Picking the low entry must close the popup and relabel the setting.
        popup.getContentView().findViewById(R.id.stream_low).performClick();
        assertFalse(popup.isShowing());
        assertEquals(mActivity.getString(R.string.quality_low), quality.getText().toString());

        open(R.id.slm_air, R.id.cb_listen_new).performClick();
        // The low quality must select AUDIO_STREAM_16 as the Air stream.
        assertTrue(Device.pumpUntil(() -> Device.music.isThisPlaying(Const.AUDIO_STREAM_16), 10000));
        // Stops the playback the click started.
        Device.music.stopPlaying();
    }

    /** Runs the request as the app does: its result, or the exception it failed with. */
    private <T> Object send(SpiceRequest<T> request) {
        // answer[1] is a done flag kept apart from the result, since a successful request may
        // deliver null; arrays let the anonymous listener write to them.
        final Object[] answer = {null, null};
        mActivity.getRoboSpiceManager().execute(request, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                answer[0] = e;
                answer[1] = true;
            }

            @Override
            public void onRequestSuccess(T result) {
                answer[0] = result;
                answer[1] = true;
            }
        });
        assertTrue(Device.pumpUntil(() -> answer[1] != null, 10000));
        return answer[0];
    }

    @Test
    public void aDeviceDeletedAtTheServerIsASuccessfulRequest() {
        String id = GoogleCloudMessagingManager.getRegistrationId(mActivity);
        String device = "/api/v1/devices/gcm/news/" + id + "/";
        // Both requests succeed with a null result; a SpiceException would fail assertNull.
        assertNull(send(new RegisterGCMRequest(true, id)));
        assertNotNull(server(device));
        // A failed one is retried 2.5 s later and would delete a registration made meanwhile.
        assertNull(send(new UnRegisterGCMRequest(true, id)));
        assertNull(server(device));
    }

    @Test
    public void anAirMessageIsStoredAndAnEmptyOneGetsTheServersAnswer() {
        // The nanosecond suffix makes the text unique, so a message left by an earlier run cannot
        // satisfy the contains check.
        String text = "Привет студии " + System.nanoTime();
        assertEquals("сообщение отправлено", send(new PostAirMessage("Иван", text)));
        assertTrue(server("/api/v1/messages/?limit=1000").contains("\"content\": \"" + text + "\""));
        String answer = (String) send(new PostAirMessage("Иван", ""));
        // An empty message still succeeds, with the server's JSON reply as the result; the answer
        // is also the assertion's message on failure.
        assertTrue(answer, answer.startsWith("{\"content\":"));
    }
}
