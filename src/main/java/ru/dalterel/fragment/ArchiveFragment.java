/*
 * Shows the broadcast archive as a list that can be filtered to one day and to one program, and
 * opens a listening screen for any entry that has an MP3 record. Two loaders drive the screen:
 * ArchiveLoader queries broadcast rows with a selection built from the chosen day and program, and
 * a CursorLoader reads the program list for the popup. Network requests on the shared spice
 * manager fetch broadcast pages; each success chains the next page while one exists and restarts
 * the broadcast loader, whose rows arrive in onDeliverObjects. The selected date, program position
 * and reset flag are shared by the click handlers, the bundle builder and state saving.
 */
package ru.dalterel.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import ru.dalterel.R;
import ru.dalterel.activity.BaseActivity;
import ru.dalterel.adapter.ArchiveAdapter;
import ru.dalterel.adapter.ProgrammPopupAdapter;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.dao.BroadcastType;
import ru.dalterel.network.LoadBroadcastTypesRequest;
import ru.dalterel.network.LoadBroadcastsForTime;
import ru.dalterel.popup.ProgramListPopup;
import ru.dalterel.service.MusicPlayerService;
import ru.dalterel.system.ArchiveLoader;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;
import ru.dalterel.utils.UiUtils;
import ru.dalterel.view.ArchiveItemView;

/**
 * Fragment with archive
 */
public class ArchiveFragment extends BasePlayingFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, RequestListener<String>, ArchiveLoader.AsyncListener {

    /**
     * Extra parameters
     */
    private static final String EXTRA_START_AT = "start_at", EXTRA_END_AT = "end_at", EXTRA_PROGRAM = "program", EXTRA_TIME = "time", EXTRA_DATE_RESETTED = "dateResetted";

    /**
     * Tag under which the date picker dialog is added; onClick also uses it to check whether a
     * picker is already showing.
     */
    private static final String DATE_PICKER = "datePicker";

    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on them to tell the broadcast query
     * from the program list query.
     */
    private static final int LOADER_BROADCASTS = 0;
    private static final int LOADER_BROADCAST_TYPES = 1;

    /**
     * Formats the selected day for the date label with Russian names: a weekday abbreviation, then
     * a two-digit day, a two-digit month and a four-digit year.
     */
    private static final SimpleDateFormat sSimpleDateFormatButton = new SimpleDateFormat("EE, dd.MM.yyyy", new Locale("ru"));
    private static final String EXTRA_SPINNER_POSITION = "spnPosition";
    /**
     * Argument key for the flag that lets onConnected jump straight to the listening screen when
     * the player service is already playing.
     */
    public static final String EXTRA_CHECK = "EXTRA_CHECK";

    /**
     * Stores the check flag in the arguments; onCreateView reads it once and then clears the
     * arguments.
     */
    public static ArchiveFragment newInstance(boolean check){
        ArchiveFragment fragment = new ArchiveFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_CHECK,check);
        fragment.setArguments(args);
        return fragment;
    }


    // ListView adapter for all archive elements
    private ArchiveAdapter mArchiveAdapter;

    // Root view of fragment
    private View rootView;

    // Flag is date was resetted - was selected "for all time"
    private boolean mDateResetted = true;

    // Adapter for spinner
    private ProgrammPopupAdapter mProgrammPopupAdapter;

    // Selected date
    private Calendar mCalendar;

    /**
     * Label that shows the chosen program and opens the program popup when tapped.
     */
    private TextView mSpnProgram;

    /**
     * Hidden whenever the date is reset and shown again once a day is picked.
     */
    private ImageButton mBtnArchiveResetDate;

    /**
     * Shows either the formatted day in normal weight or the all-time text in bold.
     */
    private TextView mTvArchiveSelectedDate;
    // Selected program
    private BroadcastType mProgram;
    // Selected position
    private int mSpinnerPosition;
    /**
     * Copied from the arguments in onCreateView; decides whether onConnected opens the playing
     * broadcast.
     */
    private boolean mCheck;
    // The stored page that fewer than 10 rows last requested
    private String mRequestedPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because the base class sets mSpiceManager and mSettings, which the
        // request at the end of this method and later requests use.
        super.onCreate(savedInstanceState);
        // Initialize calendar object
        mCalendar = new GregorianCalendar();
        // If app was killed - restore
        if (savedInstanceState != null) {
            // The position, the date and the reset flag are restored. mProgram stays null until
            // onLoadFinished picks the program at the restored position.
            mSpinnerPosition = savedInstanceState.getInt(EXTRA_SPINNER_POSITION);
            // The saved time restores the picked day; while the reset flag is true it is kept but
            // prepareLoaderBundle does not use it as a filter.
            mCalendar.setTimeInMillis(savedInstanceState.getLong(EXTRA_TIME));
            mDateResetted = savedInstanceState.getBoolean(EXTRA_DATE_RESETTED);
        }
        // Adapters
        mProgrammPopupAdapter = new ProgrammPopupAdapter(getActivity());
        // Created here and not in onCreateView, so the same adapter object and its rows are reused
        // when the view is rebuilt.
        mArchiveAdapter = new ArchiveAdapter(getActivity());
        // Make dummy request to get actual broadcast date
        mSpiceManager.execute(new LoadBroadcastsForTime(getActivity(), true), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_archive, container, false);
        if (getArguments() != null) {
            mCheck = getArguments().getBoolean(EXTRA_CHECK, false);
            // Clearing makes the flag apply once: a later onCreateView finds an empty bundle and
            // sets mCheck back to false.
            getArguments().clear();
        }
        // Kept so onResume can paint the background white.
        rootView = v.findViewById(R.id.root_view);
        // ListView adapter
        ListView lvArchive = ((ListView) v.findViewById(R.id.lvArchive));
        lvArchive.setAdapter(mArchiveAdapter);
        lvArchive.setOnItemClickListener(this);
        lvArchive.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Make request if last archive element is visible and broadcasts url isn't the initial one
                //TODO: Fix hardcoded url
                if (view.getLastVisiblePosition() == mArchiveAdapter.getCount() - 1 && !mSettings.getBroadcastsUrl().equals("http://radio.example/api/v1/broadcast_episodes/")) {
                    // Restarts the broadcast loader with the current day and program and sends
                    // another broadcast request, so settling a scroll at the end of the list can
                    // pull more rows.
                    performRequest();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mSpnProgram = ((TextView) v.findViewById(R.id.spnProgram));
        mSpnProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // Two thirds of the screen width, with integer division first: 1080 px gives 360 *
                // 2 = 720, and 1000 px gives 333 * 2 = 666.
                int width = displaymetrics.widthPixels / 3 * 2;
                // The callback stores the position, which onSaveInstanceState keeps, and the
                // program, which prepareLoaderBundle uses to filter by name.
                ProgramListPopup listPopupWindow = new ProgramListPopup(getActivity(), mProgrammPopupAdapter, new ProgramListPopup.OnProgrammSet() {
                    @Override
                    public void setDialogChoice(BroadcastType programm, int position) {
                        mSpinnerPosition = position;
                        mProgram = programm;
                        mSpnProgram.setText(formatProgramm(mProgram));
                        // Perform request for the selected program
                        performRequest();
                    }
                }, width, mSpinnerPosition);
                listPopupWindow.setOutsideTouchable(true);
                // Anchored under the label, shifted 5 dp to the left; the dip value is converted
                // to pixels and then negated.
                listPopupWindow.showAsDropDown(mSpnProgram, UiUtils.convertDip2Pixels(getActivity(), 5) * -1, 0);
            }
        });
        mTvArchiveSelectedDate = ((TextView) v.findViewById(R.id.tvArchiveSelectedDay));
        mTvArchiveSelectedDate.setOnClickListener(this);
        // Shows the calendar's day first; resetDate below overwrites it with the all-time text
        // when the reset flag is set.
        setDateTextView();
        (mBtnArchiveResetDate = (ImageButton) v.findViewById(R.id.btnArchiveResetDay)).setOnClickListener(this);
        // If date were resetted - hide button
        if (mDateResetted) resetDate();
        // If spinner not empty - set selection
        if (mProgram != null) mSpnProgram.setText(formatProgramm(mProgram));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar!=null) {
            mActionBar.setTitle(R.string.archive);
        }

        updateDrawer(true);
        // Here we need to find latest broadcast to pickup date for initial search
        Cursor cursor = getActivity().getContentResolver().query(GMContentProvider.CONTENT_TODAY_BROADCASTS_URI, null, null, null, " DESC");
        if (cursor.moveToFirst()) {
            mSpiceManager.execute(new LoadBroadcastsForTime(getActivity(), new Date(Utils.getLongFromCursor(cursor, "b_begin")), 20), this);
        } else {
            mSpiceManager.execute(new LoadBroadcastsForTime(getActivity(), true), this);
        }
        // Closed once the begin time has been read; the request keeps only the Date built from it.
        if (!cursor.isClosed()) cursor.close();
        // Start fill listview with old data
        getLoaderManager().restartLoader(LOADER_BROADCASTS, null, this);
        // Initialize spinner loader and load data from base
        getLoaderManager().initLoader(LOADER_BROADCAST_TYPES, null, this);
        // initLoader keeps an existing program loader, but this call restarts it anyway and also
        // refreshes the types from the network.
        performSpinnerRequest();

        if (rootView !=null){
            rootView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.white));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row is an ArchiveItemView carrying its Broadcast, so the item is read from the view
        // and not from the adapter.
        Broadcast brd = ((ArchiveItemView) view).getBroadcast();
        // If there is no record - show message
        if (brd.getAudioMp3() == null || brd.getAudioMp3().isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_no_record, Toast.LENGTH_SHORT).show();
            return;
        }
        // Replace fragment to listening to
        startFragment(BroadcastListenFragment.newInstance(brd), true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvArchiveSelectedDay:
                // The picker opens on the calendar's current day, even while the date is reset and
                // the label reads all time.
                final DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerFragment.setListener(new DatePickerFragment.DateDialogListener() {
                    @Override
                    public void onDateSet(int year, int month, int day) {
                        // Only the day fields change; the time of day stays, and
                        // prepareLoaderBundle clears it when it builds the range.
                        mCalendar.set(Calendar.YEAR, year);
                        mCalendar.set(Calendar.MONTH, month);
                        mCalendar.set(Calendar.DAY_OF_MONTH, day);
                        // The flag is cleared before performRequest, so prepareLoaderBundle adds
                        // the day range to the loader bundle.
                        mDateResetted = false;
                        mBtnArchiveResetDate.setVisibility(View.VISIBLE);
                        setDateTextView();
                        performRequest();
                    }
                });
                // Calendar must be showed only once, so need to check is it shown already
                if (getActivity().getSupportFragmentManager().findFragmentByTag(DATE_PICKER) == null)
                    datePickerFragment.show(getActivity().getSupportFragmentManager(), DATE_PICKER);
                break;
            case R.id.btnArchiveResetDay:
                // resetDate sets the flag, so the next request's bundle has -1 for both ends and
                // adds no time filter.
                resetDate();
                // After reset date we need next request
                performRequest();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SPINNER_POSITION, mSpinnerPosition);
        // The calendar time is saved even while reset, so a later pick still opens on the last
        // chosen day.
        outState.putLong(EXTRA_TIME, mCalendar.getTimeInMillis());
        outState.putBoolean(EXTRA_DATE_RESETTED, mDateResetted);
    }

    /**
     * Marks the date as unused for filtering and switches the label to the bold all-time text; it
     * sends no request itself.
     */
    private void resetDate() {
        mDateResetted = true;
        mBtnArchiveResetDate.setVisibility(View.GONE);
        mTvArchiveSelectedDate.setText(R.string.for_all_time);
        mTvArchiveSelectedDate.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Writes the calendar's day to the label in normal weight, undoing the bold style set by
     * resetDate.
     */
    private void setDateTextView() {
        String time = sSimpleDateFormatButton.format(mCalendar.getTime());
        mTvArchiveSelectedDate.setText(time);
        mTvArchiveSelectedDate.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * An id of -1 counts as no program, so that entry adds no name filter.
     */
    private boolean isProgramSelected() {
        return mProgram != null && mProgram.getId() != -1;
    }

    /**
     * Shows the progress indicator, restarts the broadcast loader with the current filters and
     * sends a network request; onRequestSuccess either chains the next page or hides the
     * indicator.
     */
    private void performRequest() {
        setProgress(true);
        Bundle loaderBundle = prepareLoaderBundle();
        LoadBroadcastsForTime request = new LoadBroadcastsForTime(getActivity());
        getLoaderManager().restartLoader(LOADER_BROADCASTS, loaderBundle, this);
        mSpiceManager.execute(request, this);
    }

    /**
     * Restarts the program list loader and refreshes the types from the network; both listener
     * branches only hide the progress indicator.
     */
    private void performSpinnerRequest() {
        setProgress(true);
        getLoaderManager().restartLoader(LOADER_BROADCAST_TYPES, null, this);
        LoadBroadcastTypesRequest request = new LoadBroadcastTypesRequest(getActivity());
        mSpiceManager.execute(request, new RequestListener<Void>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                setProgress(false);
            }

            @Override
            public void onRequestSuccess(Void result) {
                setProgress(false);
            }
        });
    }

    /**
     * Builds the loader filter: the start and end of the picked day in local time, or -1 for both
     * when reset, plus the program name when one is selected.
     */
    private Bundle prepareLoaderBundle() {
        Bundle bundle = new Bundle();
        long lStartAt = -1, lEndAt = -1;
        if (!mDateResetted) {
            // The calendar is moved to midnight to compute the range and then set back, so the
            // picked time of day is kept.
            long savedDate = mCalendar.getTimeInMillis();
            mCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mCalendar.set(Calendar.MINUTE, 0);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            lStartAt = mCalendar.getTimeInMillis();
            mCalendar.add(Calendar.DATE, 1);
            // A day picked at 15:30 gives a start at 00:00 of that day and an end at 00:00 of the
            // next; add(DATE, 1) keeps the range one calendar day, even across month or year ends.
            lEndAt = mCalendar.getTimeInMillis();
            mCalendar.setTimeInMillis(savedDate);
        }
        bundle.putLong(EXTRA_START_AT, lStartAt);
        bundle.putLong(EXTRA_END_AT, lEndAt);
        if (isProgramSelected()) bundle.putString(EXTRA_PROGRAM, mProgram.getName());
        return bundle;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Stays null for an id other than the two loader ids.
        CursorLoader loader = null;
        switch (id) {
            case LOADER_BROADCASTS:
                StringBuilder sbSelection = new StringBuilder();
                ArrayList<String> selectionArgs = new ArrayList<String>();
                if (bundle != null) {
                    long startAt = bundle.getLong(EXTRA_START_AT, -1);
                    long endAt = bundle.getLong(EXTRA_END_AT, -1);
                    String program = bundle.getString(EXTRA_PROGRAM);
                    // Both ends must be positive. The -1 values from a reset date skip the time
                    // filter. A broadcast at midnight belongs to the day it starts.
                    if (startAt > 0 && endAt > 0) {
                        sbSelection.append("start_at>=? AND start_at<? ");
                        selectionArgs.add(String.valueOf(startAt));
                        selectionArgs.add(String.valueOf(endAt));
                    }
                    if (program != null) {
                        // The separator depends on whether the time clause already added its two
                        // arguments, so a program filter after it is joined with AND.
                        sbSelection.append(selectionArgs.isEmpty() ? " " : " AND ");
                        sbSelection.append("name=? ");
                        selectionArgs.add(program);
                    }
                }
                // The MP3 clause is always appended, so the selection is never empty; a day and a
                // program give "start_at>=? AND start_at<?  AND name=?  AND audio_mp3 IS NOT NULL"
                // with three arguments.
                sbSelection.append(selectionArgs.isEmpty() ? " " : " AND ");
                sbSelection.append("audio_mp3 IS NOT NULL");
                // This fragment is passed as the listener, so the rows reach onDeliverObjects, and
                // onLoadFinished does nothing for this loader.
                loader = new ArchiveLoader(this, getActivity(), sbSelection.length() == 0 ? null : sbSelection.toString(), selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]), " DESC");
                break;
            case LOADER_BROADCAST_TYPES:
                // Program types ordered by _id; a fresh screen selects the first row, because
                // mSpinnerPosition starts at 0.
                loader = new CursorLoader(getActivity(), GMContentProvider.CONTENT_BROADCAST_TYPES_URI, null, null, null, "_id");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case LOADER_BROADCASTS:
                // Broadcast rows come through onDeliverObjects, so there is nothing to do here.
                break;
            case LOADER_BROADCAST_TYPES:
                List<BroadcastType> allFromCursor = BroadcastType.getAllFromCursor(cursor);
                mProgrammPopupAdapter.changeData(allFromCursor);
                  // Set default selected program if not is set
                if (mProgram == null) {
                    // Needs at least mSpinnerPosition + 1 rows; only a load that finds no program
                    // set picks one, and later loads keep the user's choice.
                    mProgram = allFromCursor.get(mSpinnerPosition);// Stored position, default value is 0
                    mSpnProgram.setText(formatProgramm(mProgram));
                }
                break;
        }
    }

    /**
     * Makes the name bold if the value is the special "all programs" entry
     * and returns the program name
     */
    private String formatProgramm(BroadcastType program) {
        // Compared ignoring case; a match only changes the label's typeface, and the name is
        // returned unchanged either way.
        if (program.getName().equalsIgnoreCase("\u0432\u0441\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b")) {
            mSpnProgram.setTypeface(null, Typeface.BOLD);
        } else {
            mSpnProgram.setTypeface(null, Typeface.NORMAL);
        }
        return program.getName();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // Only hides the indicator; no retry or next page follows a failure.
        setProgress(false);
    }

    @Override
    public void onRequestSuccess(String nextPage) {
        // If fragment was moved to background - don't start any requests
        if (getActivity() != null) {
            // If next page is exist
            if (nextPage != null) {
                // Chains the next page with this same listener, so pages keep loading one after
                // another until a null page arrives.
                mSpiceManager.execute(new LoadBroadcastsForTime(getActivity(), nextPage), this);
            } else {
                setProgress(false);
            }
            // Force loader load and show elements
            getLoaderManager().restartLoader(LOADER_BROADCASTS, prepareLoaderBundle(), this);
        }
    }

    @Override
    public void onDeliverObjects(ArrayList<Broadcast> items) {
        // Replaces the whole adapter contents with this load's rows.
        mArchiveAdapter.setData(items);
        mArchiveAdapter.notifyDataSetChanged();

        // With fewer than 10 rows, the next stored page is requested, each page once, so the
        // requests end at the last page.
        String nextPage = mSettings.getBroadcastsUrl();
        // For example, 4 rows with stored URL A request A once; if settings still hold A after
        // that load, no further request is made.
        if (mArchiveAdapter.getCount() < 10 && !nextPage.equals(mRequestedPage)) {
            mRequestedPage = nextPage;
            performRequest();
        }
    }

    /**
     * Array adapter over broadcast types that widens its rows to two thirds of the screen and
     * shows the first entry in bold; its items come only from changeCursor.
     */
    private class SpinnerAdapter extends ArrayAdapter<BroadcastType> {
        private List<BroadcastType> mItems;

        public SpinnerAdapter(Context context) {
            super(context, R.layout.view_spinner_broadcast_type);
            mItems = new ArrayList<BroadcastType>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.view_spinner_broadcast_type, parent, false);
            TextView tvProgramName = ((TextView) convertView.findViewById(R.id.tvProgramName));
            if (position == 0)
                tvProgramName.setTypeface(null, Typeface.BOLD);
            else tvProgramName.setTypeface(null, Typeface.NORMAL);
            // super.getView reuses the styled convertView and fills it from getItem, which reads
            // mItems and not ArrayAdapter's own list.
            View view = super.getView(position, convertView, parent);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((BaseActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The same two-thirds width as the program popup, used as the row's minimum width.
            int width = displaymetrics.widthPixels / 3 * 2;
            convertView.setMinimumWidth(width);
            convertView.requestLayout();
            return view;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public BroadcastType getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_archive_spinner_dropdown, parent, false);
            TextView tv = (TextView) convertView.findViewById(R.id.tvProgramName);
            tv.setText(mItems.get(position).getName());
            View root = convertView.findViewById(R.id.root_dr_down);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((BaseActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels / 3 * 2;
            convertView.setMinimumWidth(width);
            tv.setWidth(width);
            // Both the text and its container get the width in their layout params, on top of the
            // minimum width, so the dropdown row matches the popup width.
            tv.getLayoutParams().width = width;
            root.getLayoutParams().width = width;
            convertView.requestLayout();
            return convertView;
        }

        public void changeCursor(Cursor cursor) {
            // Replaces the list from the cursor and redraws it; getCount and getItem read this
            // list.
            mItems = BroadcastType.getAllFromCursor(cursor);
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onConnected(MusicPlayerService service) {
        // Acts only when the check flag is set and a broadcast is playing; the broadcast is read
        // again from the database by its id, passed as a string.
        if(service.getBroadcast()!=null && mCheck && service.isPlaying()){
            Broadcast br = Broadcast.getFromDb(getActivity(),""+service.getBroadcast().getId());
            startFragment(BroadcastListenFragment.newInstance(br), true);
        }
    }


    /**
     * Player callbacks are not used by this screen.
     */
    @Override
    public void onProgressChange(String stream, float progress) {

    }

    @Override
    public void onPrepare(boolean prepare) {

    }

    @Override
    public void onPlay(boolean playing) {

    }

    @Override
    public void onError() {

    }
}
