/*
 * Robolectric tests for the news and interviews section and its push handling. One test checks
 * that the radio-button tabs, the ViewPager and the news filter action stay consistent whichever
 * of them changes. The others feed pushes through Device.push and check three things: the system
 * notification, the in-app panel that slides in, and the activity that a panel tap starts. Each
 * test launches the main activity fresh through NewsTest.start and closes the Device afterwards.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalterel.NewsTest.text;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.dao.News;
import ru.dalterel.fragment.NewsDetailFragment;
import ru.dalterel.system.GMContentProvider;

@RunWith(RobolectricTestRunner.class)
public class NewsInterviewsTest {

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
     * The filter counts as shown only if its view is in the hierarchy and visible on screen; a
     * null lookup counts as hidden.
     */
    private boolean filterShown() {
        View item = mActivity.findViewById(R.id.action_news);
        return item != null && item.isShown();
    }

    @Test
    public void theTabsAndThePagerStayInStepAndTheFilterShowsOnTheNewsTabOnly() {
        // Entering through the interview drawer item must select page 1 and check the interviews
        // tab.
        mActivity.findViewById(R.id.slm_interview).performClick();
        Device.pump(500);
        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
        RadioGroup tabs = (RadioGroup) mActivity.findViewById(R.id.tab_main);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.tab_interviews, tabs.getCheckedRadioButtonId());
        assertFalse(filterShown());
        // Checking a tab moves the pager, and moving the pager checks the matching tab; the filter
        // follows page 0 only.
        tabs.check(R.id.tab_news);
        Device.pump(300);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(filterShown());
        pager.setCurrentItem(1);
        Device.pump(300);
        assertEquals(R.id.tab_interviews, tabs.getCheckedRadioButtonId());
        assertFalse(filterShown());
    }

    private ShadowNotificationManager notifications() {
        // This is the Robolectric shadow of the system NotificationManager, used to inspect the
        // posted notifications by id and to count them.
        return shadowOf((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits until the push panel has slid in and shows a time. */
    private View panel() {
        View panel = mActivity.findViewById(R.id.push_layout);
        // Both conditions must hold before the panel's texts are checked, and the wait is bounded
        // at 10000.
        assertTrue(Device.pumpUntil(() -> panel.getHeight() > 0 && text(panel, R.id.push_time).length() > 0, 10000));
        return panel;
    }

    @Test
    public void aNewsPushNotifiesSlidesThePanelInWithTheNewsTimeAndOpensTheNews() {
        mActivity.findViewById(R.id.slm_news).performClick();
        Device.pump(500);
        Device.push("5", "news", "Срочно: новость дня");
        // The push is read back as notification id 1, and its title depends on the push type, here
        // news.
        Notification notification = notifications().getNotification(1);
        assertEquals("Экстренные новости", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Срочно: новость дня", notification.extras.getString(Notification.EXTRA_TEXT));
        View panel = panel();
        assertEquals(mActivity.getString(R.string.push_news), text(panel, R.id.push_title));
        assertEquals("Срочно: новость дня", text(panel, R.id.push_text));
        // The expected time is the stored news row's published_at as HH:mm, read through the
        // provider by the id 5 that the push carried.
        try (Cursor c = mActivity.getContentResolver().query(GMContentProvider.CONTENT_NEWS_URI, null, "_id=5", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(new SimpleDateFormat("HH:mm").format(new News(c).published_at), text(panel, R.id.push_time));
        }
        panel.performClick();
        Intent detail = shadowOf(mActivity).getNextStartedActivity();
        // The panel tap starts an activity whose intent carries the News with that id as a
        // serializable extra.
        assertEquals(5, ((News) detail.getSerializableExtra(NewsDetailFragment.EXTRA_NEWS)).id);
    }

    @Test
    public void anInterviewPushOpensTheInterviewAndAPushWithoutTypeIsDropped() {
        mActivity.findViewById(R.id.slm_interview).performClick();
        Device.pump(500);
        // A push with a null type, given time, posts no notification and leaves the panel at zero
        // height.
        Device.push("7", null, "Без типа");
        Device.pump(1000);
        assertEquals(0, notifications().size());
        assertEquals(0, mActivity.findViewById(R.id.push_layout).getHeight());

        Device.push("7", "interviews", "Интервью дня");
        assertEquals("Экстренное интервью", notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        View panel = panel();
        assertEquals(mActivity.getString(R.string.push_interview), text(panel, R.id.push_title));
        panel.performClick();
        // For interviews, the started intent carries the id as an int extra; the -1 default would
        // make a missing extra fail.
        assertEquals(7, shadowOf(mActivity).getNextStartedActivity().getIntExtra(ReadingActivity.EXTRA_INTERVIEW_ID, -1));
    }
}
