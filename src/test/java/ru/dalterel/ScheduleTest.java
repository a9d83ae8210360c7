/*
 * Robolectric tests of the schedule screen, opened by clicking slm_schedule in the activity that
 * NewsTest.start returns. Expected rows come from StationServer.data(), and showsDay is the shared
 * check: it compares both header labels, waits until the adapter holds the day's episodes, then
 * matches their ids row by row. The tests use the day buttons, store an extra episode through
 * Broadcast.putToDb, and call the fragment's private week code by reflection.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import ru.dalterel.activity.MainActivity;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.fragment.TodayBroadcastsFragment;
import ru.dalterel.view.TodayBroadcastsItemView;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private static final Locale RU = new Locale("ru");

    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        mActivity = NewsTest.start();
        mActivity.findViewById(R.id.slm_schedule).performClick();
        Device.pump(300);
        mList = (ListView) mActivity.findViewById(R.id.lvTodayBroadcasts);
    }

    @After
    public void tearDown() {
        Device.close();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Expected label of the Monday-to-Sunday week that holds day; the first day gets its own month
     * name only when the week spans two months. For Wednesday 16 December 2026 the week is 14 to
     * 20 December, so the label is "14 - " then "20" and the month; for Tuesday 1 December 2026 it
     * is 30 November to 6 December, and both days are named with their months.
     */
    private static String week(LocalDate day) {
        LocalDate monday = day.with(DayOfWeek.MONDAY);
        LocalDate sunday = monday.plusDays(6);
        DateTimeFormatter dayMonth = DateTimeFormatter.ofPattern("d MMMM", RU);
        return (monday.getMonth() == sunday.getMonth() ? monday.getDayOfMonth() : monday.format(dayMonth))
                + " - " + sunday.format(dayMonth);
    }

    /**
     * A fresh view made with no convertView, so it shows the adapter's current data whether or not
     * the row is on screen.
     */
    private TodayBroadcastsItemView row(int position) {
        return (TodayBroadcastsItemView) mList.getAdapter().getView(position, null, mList);
    }

    /** Waits for the day's episodes in ascending order, and checks the header. */
    private List<StationServer.Episode> showsDay(LocalDate day, String name) {
        assertEquals(name, text(mList.getRootView(), R.id.tvCurrentWeekDay));
        assertEquals(week(day), text(mList.getRootView(), R.id.tvCurrentWeek));
        List<StationServer.Episode> episodes = new ArrayList<>();
        for (StationServer.Episode e : StationServer.data().episodes) {
            if (e.start.toLocalDate().equals(day)) episodes.add(e);
        }
        // Every day has eight episodes, so the count alone already matches while the previous day
        // is still listed; the first row's id tells the new day apart. The assert fails if that
        // takes longer than the 10000 passed to pumpUntil.
        assertTrue(Device.pumpUntil(() -> mList.getAdapter().getCount() == episodes.size()
                && row(0).getData().getId() == episodes.get(0).id, 10000));
        for (int i = 0; i < episodes.size(); i++) {
            assertEquals(episodes.get(i).id, row(i).getData().getId());
        }
        return episodes;
    }

    @Test
    public void showsTodaysBroadcastsAndMovesADayEachWay() {
        LocalDate today = LocalDate.now();
        List<StationServer.Episode> episodes = showsDay(today, "СЕГОДНЯ");
        // The second slot has two hosts and its guests vary with the id.
        StationServer.Episode episode = episodes.get(1);
        TodayBroadcastsItemView row = row(1);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm");
        // Index 1 is the 03:30 slot, 150 minutes long, so the expected text is "03:30 -\n06:00".
        assertEquals(episode.start.format(time) + " -\n" + episode.end.format(time), text(row, R.id.tvOnAir));
        assertEquals(episode.hosts.get(0).firstName + " " + episode.hosts.get(0).lastName + "\n\n"
                + episode.hosts.get(1).firstName + " " + episode.hosts.get(1).lastName, text(row, R.id.tvNarrator));
        assertEquals(episode.program.name, text(row, R.id.tvProgramName));
        // The server gives each episode 1 + id % 3 guests, so the singular title is expected only
        // when id is a multiple of 3.
        assertEquals(episode.guests.size() == 1 ? "Гость:" : "Гости:", text(row, R.id.tvProgramGuestsTitle));
        StringBuilder guests = new StringBuilder();
        for (StationServer.Person p : episode.guests) {
            guests.append(guests.length() > 0 ? "\n" : "").append(p.firstName).append(' ').append(p.lastName);
        }
        assertEquals(guests.toString(), text(row, R.id.tvProgramGuests));
        assertEquals("Тема:", text(row, R.id.tvProgramThemeTitle));
        assertEquals(episode.theme, text(row, R.id.tvProgramTheme));

        // Going back from tomorrow must restore the "СЕГОДНЯ" header; other days are headed by
        // their full Russian weekday name in capitals.
        mActivity.findViewById(R.id.btnNextDay).performClick();
        LocalDate tomorrow = today.plusDays(1);
        showsDay(tomorrow, tomorrow.getDayOfWeek().getDisplayName(TextStyle.FULL, RU).toUpperCase(RU));
        mActivity.findViewById(R.id.btnPrevDay).performClick();
        showsDay(today, "СЕГОДНЯ");
        mActivity.findViewById(R.id.btnPrevDay).performClick();
        LocalDate yesterday = today.minusDays(1);
        showsDay(yesterday, yesterday.getDayOfWeek().getDisplayName(TextStyle.FULL, RU).toUpperCase(RU));
    }

    @Test
    public void aBroadcastAtMidnightIsListedOnTheDayItStarts() {
        LocalDate today = LocalDate.now();
        StationServer.Episode first = showsDay(today, "СЕГОДНЯ").get(0);
        // A copy of today's first episode with only id and start_at changed; 9001 is above every
        // generated id, which end at 144 (18 days of 8 episodes).
        JsonObject midnight = JsonParser.parseString(StationServer.toJson(StationServer.episodeJson(first))).getAsJsonObject();
        midnight.addProperty("id", 9001);
        midnight.addProperty("start_at", today + "T00:00:00");
        JsonArray episodes = new JsonArray();
        episodes.add(midnight);
        Broadcast.putToDb(mActivity, episodes);
        // showsDay's exact count fails if the midnight episode is also listed on yesterday's page.
        mActivity.findViewById(R.id.btnPrevDay).performClick();
        LocalDate yesterday = today.minusDays(1);
        showsDay(yesterday, yesterday.getDayOfWeek().getDisplayName(TextStyle.FULL, RU).toUpperCase(RU));
        mActivity.findViewById(R.id.btnNextDay).performClick();
        // Starting at 00:00, before the 00:30 first slot, the inserted episode must be the first
        // row of today.
        assertTrue(Device.pumpUntil(() -> mList.getAdapter().getCount() > 0 && row(0).getData().getId() == 9001, 10000));
    }

    @Test
    public void theWeekRunsFromMondayToSundayNamingBothMonthsWhereItCrossesOne() throws Exception {
        TodayBroadcastsFragment fragment = (TodayBroadcastsFragment) ArchiveTest.shown(mActivity);
        // Private members, reached by reflection: renaming either one breaks this test only at run
        // time.
        Field calendar = TodayBroadcastsFragment.class.getDeclaredField("mCalendar");
        calendar.setAccessible(true);
        Method currentWeek = TodayBroadcastsFragment.class.getDeclaredMethod("getCurrentWeek", int.class);
        currentWeek.setAccessible(true);
        // A Wednesday and a Sunday inside one month, a Tuesday and a Sunday whose weeks cross a
        // month, a Monday and a Sunday whose week crosses the year.
        int[][] days = {{2026, 12, 16}, {2026, 12, 20}, {2026, 12, 1}, {2027, 5, 2}, {2026, 12, 28}, {2027, 1, 3}};
        // For Sunday 2 May 2027, week() takes Monday 26 April, so a Sunday ends the week that
        // began six days before it.
        for (int[] d : days) {
            Calendar day = new GregorianCalendar(d[0], d[1] - 1, d[2], 12, 0);
            calendar.set(fragment, day);
            assertEquals(week(LocalDate.of(d[0], d[1], d[2])), currentWeek.invoke(fragment, day.get(Calendar.DAY_OF_WEEK)));
            // The same Calendar object sits in mCalendar, so this fails if getCurrentWeek leaves
            // the fragment's calendar moved, for example to the week's Monday.
            assertEquals(new GregorianCalendar(d[0], d[1] - 1, d[2], 12, 0), day);
        }
    }
}
