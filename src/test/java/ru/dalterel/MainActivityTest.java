/*
 * Robolectric tests for the main activity's navigation drawer. Each drawer item must put its
 * fragment into R.id.container and set the action bar title, and back from a section returns to
 * the air screen before a second back finishes the activity. Each test starts from a fresh launch
 * through NewsTest.start and ends with Device.close.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.fragment.AboutFragment;
import ru.dalterel.fragment.AirFragment;
import ru.dalterel.fragment.ArchiveFragment;
import ru.dalterel.fragment.FavoriteFragment;
import ru.dalterel.fragment.NewsInterviewsFragment;
import ru.dalterel.fragment.SettingsFragment;
import ru.dalterel.fragment.TodayBroadcastsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity mActivity;

    @Before
    public void setUp() {
        mActivity = NewsTest.start();
    }

    @After
    public void tearDown() {
        Device.close();
    }

    private Fragment shown() {
        // Looks up the fragment held in the container directly in the support fragment manager.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Clicks a drawer item and pumps so the transaction completes. It then requires the fragment's
     * exact class, so a subclass would fail the check.
     */
    private void open(int item, Class<?> section, int title) {
        mActivity.findViewById(item).performClick();
        Device.pump(300);
        assertEquals(section, shown().getClass());
        // News and Interviews show their tabs instead of a title.
        String expected = section == NewsInterviewsFragment.class ? "" : mActivity.getString(title);
        assertEquals(expected, mActivity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void startsOnAirAndTheDrawerOpensEachSection() {
        // The app opens on the air section with the drawer closed.
        assertTrue(shown() instanceof AirFragment);
        assertFalse(((DrawerLayout) mActivity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        // News and interviews share one fragment class, so only the tabs, not the class, tell them
        // apart.
        open(R.id.slm_news, NewsInterviewsFragment.class, R.string.news);
        open(R.id.slm_interview, NewsInterviewsFragment.class, R.string.interview);
        open(R.id.slm_archive, ArchiveFragment.class, R.string.archive);
        open(R.id.slm_schedule, TodayBroadcastsFragment.class, R.string.schedule);
        open(R.id.slm_favourite, FavoriteFragment.class, R.string.favourite);
        open(R.id.slm_about, AboutFragment.class, R.string.about);
        open(R.id.slm_settings, SettingsFragment.class, R.string.settings);
        // Air comes last, so the walk through the drawer ends on the starting section.
        open(R.id.slm_air, AirFragment.class, R.string.air);
    }

    @Test
    public void backReturnsToAirThenLeaves() {
        open(R.id.slm_about, AboutFragment.class, R.string.about);
        // The first back from a section restores the fragment tagged "AirFragment" and keeps the
        // activity alive; the second back, from air, finishes it.
        mActivity.onBackPressed();
        Device.pump(300);
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("AirFragment"));
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
