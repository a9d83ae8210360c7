/*
 * Shows one day's broadcast schedule under a header that names the weekday (or "СЕГОДНЯ") and the
 * Monday-to-Sunday range of its week, and lets the user step one day back or forward. mCalendar
 * holds the selected day and is kept in the saved bundle across recreation; each helper that moves
 * it restores it before returning. Every day change rebuilds the header, and then performRequest
 * works out that day's midnight-to-midnight window. It restarts loader 0 over the local database
 * with that window and asks the server for episodes in the same window. Rows reach the adapter
 * through onDeliverObjects, not the cursor callbacks.
 */
package ru.dalterel.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.dalterel.R;
import ru.dalterel.adapter.TodayBroadcastsAdapter;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.network.LoadBroadcastsForTime;
import ru.dalterel.system.ArchiveLoader;

public class TodayBroadcastsFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ArchiveLoader.AsyncListener {

    private static final String EXTRA_TIME = "time";
    private static final String EXTRA_START_AT = "startAt";
    private static final String EXTRA_END_AT = "endAt";
    /**
     * Genitive month names indexed by Calendar.MONTH, from 0 for January to 11 for December.
     */
    private static final String[] mMonths = new String[]{"января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"};
    /**
     * Index 0 is an empty pad because Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7,
     * so the field value indexes this array directly.
     */
    private static final String[] mDaysOfWeek = new String[]{"", "ВОСКРЕСЕНЬЕ", "ПОНЕДЕЛЬНИК", "ВТОРНИК", "СРЕДА", "ЧЕТВЕРГ",
            "ПЯТНИЦА", "СУББОТА"};
    /**
     * The pattern has no zone, so both window bounds are written in the device's default time
     * zone.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private TodayBroadcastsAdapter mAdapter;
    private ListView mLvTodayBroadcasts;
    private TextView mTvCurrentWeek, mTvCurrentWeekDay;
    private ImageButton mBtnNextWeekDay, mBtnPrevWeekDay;
    /**
     * The selected day, including a time of day that matters only until performRequest truncates a
     * copy of it to midnight.
     */
    private Calendar mCalendar;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrevDay:
                // add rolls the month and year as needed, so one day before 1 March gives the last
                // day of February.
                mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                onDayChanged();
                break;
            case R.id.btnNextDay:
                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                onDayChanged();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at the current moment and is replaced by the EXTRA_TIME value on recreation, so
        // the chosen day survives rotation.
        mCalendar = new GregorianCalendar();
        if (savedInstanceState != null) {
            mCalendar.setTimeInMillis(savedInstanceState.getLong(EXTRA_TIME));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_today_broadcasts, container, false);
        mAdapter = new TodayBroadcastsAdapter(getActivity());
        mLvTodayBroadcasts = (ListView) v.findViewById(R.id.lvTodayBroadcasts);
        mLvTodayBroadcasts.setSelector(android.R.color.transparent);
        mLvTodayBroadcasts.setAdapter(mAdapter);
        mBtnPrevWeekDay = (ImageButton) v.findViewById(R.id.btnPrevDay);
        mBtnNextWeekDay = (ImageButton) v.findViewById(R.id.btnNextDay);
        mBtnPrevWeekDay.setOnClickListener(this);
        mBtnNextWeekDay.setOnClickListener(this);
        mTvCurrentWeekDay = (TextView) v.findViewById(R.id.tvCurrentWeekDay);
        mTvCurrentWeek = (TextView) v.findViewById(R.id.tvCurrentWeek);
        // The text views must already be assigned here, because onDayChanged writes to them before
        // the view is returned.
        onDayChanged();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.schedule);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the indicator when the fragment leaves the foreground, even if a request is still
        // running.
        setProgress(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the full instant, which onCreate reads back.
        outState.putLong(EXTRA_TIME, mCalendar.getTimeInMillis());
    }

    private void onDayChanged() {
        int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        String currentWeek = getCurrentWeek(dayOfWeek);
        // Any time on the current calendar date counts as today, so the label does not depend on
        // the stored time of day.
        if (DateUtils.isToday(mCalendar.getTime().getTime())) {
            mTvCurrentWeekDay.setText("СЕГОДНЯ");
        } else {
            mTvCurrentWeekDay.setText(mDaysOfWeek[dayOfWeek]);
        }
        mTvCurrentWeek.setText(currentWeek);
        performRequest();
    }

    /**
     * Moves mCalendar to midnight and then one day on, reading each bound as millis for the loader
     * and as text for the URL, and then puts back the saved instant. For example, 14:30 on 5 May
     * gives start 5 May 00:00:00 and end 6 May 00:00:00.
     */
    private void performRequest() {
        setProgress(true);
        long savedDate = mCalendar.getTimeInMillis();
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        long lStartAt = mCalendar.getTimeInMillis();
        String startAt = SIMPLE_DATE_FORMAT.format(mCalendar.getTime());
        // Adding a calendar day rather than fixed milliseconds keeps the end on the next midnight,
        // so a day with a daylight-saving shift spans 23 or 25 hours.
        mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        long lEndAt = mCalendar.getTimeInMillis();
        String endAt = SIMPLE_DATE_FORMAT.format(mCalendar.getTime());
        // Restores the exact instant, so the header and later day steps still see the original
        // time of day.
        mCalendar.setTimeInMillis(savedDate);
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_START_AT, lStartAt);
        bundle.putLong(EXTRA_END_AT, lEndAt);
        // restartLoader replaces any loader already under id 0, so a query for the previous day is
        // dropped rather than reused.
        getLoaderManager().restartLoader(0, bundle, this);
        // The server filter includes the end instant (lte), while the local query excludes it.
        String url = String.format("http://radio.example/api/v1/broadcast_episodes/?start_at__gte=%s&start_at__lte=%s", startAt, endAt);
        LoadBroadcastsForTime request = new LoadBroadcastsForTime(getActivity(), url);
        // Both outcomes only clear the progress indicator; the fetched episodes are written to the
        // database inside the request itself.
        mSpiceManager.execute(request, new RequestListener<String>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                setProgress(false);
            }

            @Override
            public void onRequestSuccess(String result) {
                setProgress(false);
            }
        });
    }

    /**
     * Builds the label for the week that contains the selected day, writing the month once when
     * both ends share it ("3 - 9 марта") and twice otherwise ("28 февраля - 6 марта"). mCalendar
     * is moved while the label is built and is reset from savedDate before returning.
     */
    private String getCurrentWeek(int dayOfWeek) {
        Date savedDate = mCalendar.getTime();
        String currentWeek = "";
        switch (dayOfWeek) {
            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
            case Calendar.THURSDAY:
            case Calendar.FRIDAY:
            case Calendar.SATURDAY:
                // Steps back (dayOfWeek - MONDAY) days to reach Monday. Tuesday (3) goes back 1 day
                // and Saturday (7) goes back 5.
                mCalendar.add(Calendar.DAY_OF_MONTH, (dayOfWeek - Calendar.MONDAY) * -1);
                currentWeek += mCalendar.get(Calendar.DAY_OF_MONTH);
                int mondayMonth = mCalendar.get(Calendar.MONTH);
                // Six days after that Monday is the Sunday that closes the week.
                mCalendar.add(Calendar.DAY_OF_MONTH, 6);
                int sundayMonth = mCalendar.get(Calendar.MONTH);
                if (mondayMonth == sundayMonth) {
                    currentWeek += " - " + mCalendar.get(Calendar.DAY_OF_MONTH) + " " + mMonths[mondayMonth];
                } else {
                    currentWeek += " " + mMonths[mondayMonth] + " - " + mCalendar.get(Calendar.DAY_OF_MONTH) + " " + mMonths[sundayMonth];
                }
                break;
            // Sunday is taken as the last day of its week, so the Sunday part is written first and
            // the Monday, six days earlier, is put in front of it.
            case Calendar.SUNDAY:
                currentWeek += mCalendar.get(Calendar.DAY_OF_MONTH);
                sundayMonth = mCalendar.get(Calendar.MONTH);
                currentWeek += " " + mMonths[sundayMonth];
                mCalendar.add(Calendar.DAY_OF_MONTH, -6);
                mondayMonth = mCalendar.get(Calendar.MONTH);
                if (mondayMonth == sundayMonth) {
                    currentWeek = mCalendar.get(Calendar.DAY_OF_MONTH) + " - " + currentWeek;
                } else {
                    currentWeek = mCalendar.get(Calendar.DAY_OF_MONTH) + " " + mMonths[mondayMonth] + " - " + currentWeek;
                }
                break;
        }
        mCalendar.setTime(savedDate);
        return currentWeek;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The start is inclusive and the end exclusive, so a broadcast at midnight belongs to the
        // day it starts. The args are epoch millis taken from the same window that performRequest
        // sends to the server.
        return new ArchiveLoader(this, getActivity(),
                "start_at>=? AND start_at<?",
                new String[]{String.valueOf(bundle.getLong(EXTRA_START_AT)), String.valueOf(bundle.getLong(EXTRA_END_AT))},
                " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        //Results arrive through onDeliverObjects
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        //Results arrive through onDeliverObjects
    }

    /**
     * Called with the broadcasts found for the current window; hands them to the adapter and
     * redraws the list.
     */
    @Override
    public void onDeliverObjects(ArrayList<Broadcast> items) {
        mAdapter.setData(items);
        mAdapter.notifyDataSetChanged();
    }
}
