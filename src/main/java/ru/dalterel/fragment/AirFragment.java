/*
 * Drives the live-radio screen: a RadioGroup of four tabs switches a ViewFlipper between the main
 * station and three other streams, and a news panel shows the newest items. News arrives through a
 * CursorLoader on the news table sorted newest first, while LoadNewsRequest runs alongside and its
 * listener only clears progress on failure. Between onResume and onPause a Handler task repeats
 * that request every five seconds and refreshes the main view's current and next broadcast, and a
 * registered BroadcastReceiver does the same refresh on a content action. Player callbacks from
 * the base class update the play buttons of all four station views.
 */
package ru.dalterel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import ru.dalterel.R;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.adapter.AirNewsAdapter;
import ru.dalterel.dao.News;
import ru.dalterel.network.LoadNewsRequest;
import ru.dalterel.service.MusicPlayerService;
import ru.dalterel.system.Const;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.view.AirNewsView;
import ru.dalterel.view.MainBroadcastView;
import ru.dalterel.view.OtherBroadcastView;

public class AirFragment extends BasePlayingFragment implements RadioGroup.OnCheckedChangeListener,
        RequestListener<String>, LoaderManager.LoaderCallbacks<Cursor>,
        AirNewsAdapter.AirNewsClickListener {


    /**
     * Used as ViewFlipper child indexes, so they assume the flipper's children in the layout come
     * in this order: main, native, Russian, best.
     */
    public static final int BROADCAST_MAIN = 0;
    public static final int BROADCAST_NATIVE = 1;
    public static final int BROADCAST_RUSSIAN = 2;
    public static final int BROADCAST_BEST = 3;

    /**
     * Its foreground is made fully transparent on each resume.
     */
    private FrameLayout root;

    private RadioGroup mRGTabs;
    private ViewFlipper mFlipper;

    private AirNewsView mAirNews;
    private MainBroadcastView mBMain;
    private OtherBroadcastView mBNative;
    private OtherBroadcastView mBRussian;
    private OtherBroadcastView mBBest;

    /**
     * Created in onCreate on the main thread, so the status task posted to it runs there too and
     * may touch views.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_air, container, false);
        mRGTabs = (RadioGroup) view.findViewById(R.id.air_rg_tabs);
        mRGTabs.setOnCheckedChangeListener(this);
        mFlipper = (ViewFlipper) view.findViewById(R.id.air_flipper);

        // News
        mAirNews = (AirNewsView) view.findViewById(R.id.air_news);
        mAirNews.setListener(this);

        // Main broadcast
        mBMain = (MainBroadcastView) view.findViewById(R.id.broadcast_main);
        // The main stream address comes from the quality setting, which onError resets; a new
        // value takes effect the next time this view is created.
        mBMain.setAudioStream(mSettings.getQuality());

        //Native broadcast
        mBNative = (OtherBroadcastView) view.findViewById(R.id.broadcast_native);
        mBNative.setAudioStream("http://video.radio.example:8000/rufm_m.mp3");
        mBNative.setHeader("ПримерРадио - Родные песни");

        //Russian broadcast
        mBRussian = (OtherBroadcastView) view.findViewById(R.id.broadcast_russian);
        mBRussian.setAudioStream("http://media.flb.tv:8000/radio.mp3");

        //Best broadcast
        mBBest = (OtherBroadcastView) view.findViewById(R.id.broadcast_best);
        mBBest.setAudioStream("http://media.flb.tv:8000/radio.mp3");

        mBMain.setPlayClickListener(new MainBroadcastView.IPlayClickListener() {

            @Override
            public void onClickPlay() {

            }

        });
        root = (FrameLayout) view.findViewById(R.id.root_view);
        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Ids other than the four tabs leave the flipper unchanged.
        switch (checkedId) {
            case R.id.air_chanel_1:
                mFlipper.setDisplayedChild(BROADCAST_MAIN);
                break;
            case R.id.air_chanel_2:
                mFlipper.setDisplayedChild(BROADCAST_NATIVE);
                break;
            case R.id.air_chanel_3:
                mFlipper.setDisplayedChild(BROADCAST_RUSSIAN);
                break;
            case R.id.air_chanel_4:
                mFlipper.setDisplayedChild(BROADCAST_BEST);
                break;
        }
    }

    /**
     * Runs the first update at once on the calling thread; run then reposts itself every 5000 ms.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Because the task reposts itself, skipping this call would keep requests running after the
     * screen is paused.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Needs mHandler from onCreate; the field name inside run is resolved only when run executes,
     * after the field is set.
     */
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            updateBroadcast();
            mHandler.postDelayed(mStatusChecker, 5000);
        }
    };

    private void updateBroadcast() {
        // The repeating task can fire while the fragment is detached, when getActivity returns
        // null; then nothing is requested or redrawn.
        if (getActivity() != null) {
            mSpiceManager.execute(
                    new LoadNewsRequest(
                            getActivity(),
                            true,
                            false
                    ),
                    this
            );
            if (mBMain != null) {
                mBMain.setBroadcast(
                        mApp.getCurrentBroadcast(),
                        mApp.getNextBroadcast()
                );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes root has a foreground drawable; alpha 0 hides it completely.
        root.getForeground().setAlpha(0);
        updateBroadcast();
        // Cleared either by a failed news request or by updateNews once the cursor has rows.
        setProgress(true);
        // Reuses loader 0 if it exists, redelivering its cursor rather than starting a new query.
        getLoaderManager().initLoader(0, null, this);
        mSpiceManager.execute(
                new LoadNewsRequest(
                        getActivity(),
                        true,
                        false
                ),
                this
        );

        mActionBar.setTitle(R.string.air);
        // Registered here and unregistered in onPause; the two must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter intFilter = new IntentFilter("com.greensight.dalterel.action.ACTION_PLAY_PREPARE");
        intFilter.addAction("com.greensight.dalterel.action.ACTION_CHANGE_PLAY");
        intFilter.addAction("com.greensight.dalterel.ACTION_OBTAIN_CONTENT");
        intFilter.addAction("com.greensight.dalterel.action.ACTION_PLAY_ERROR");
        getActivity().registerReceiver(mBroadcastReceiver, intFilter);
        startRepeatingTask();

        if (mBMain != null) {
            // Refreshes the main play icon; onServiceBound repeats this once the base class
            // reports the player service bound.
            mBMain.setImageAllPlay();
        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        if (mBMain != null) {
            mBMain.setImageAllPlay();
        }
    }

    @Override
    public void onPause() {
        mAirNews.stop();
        mBMain.stop();
        mBNative.stop();
        mBRussian.stop();
        mBBest.stop();
        stopRepeatingTask();
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        setProgress(false);
    }

    /**
     * Nothing to do: news reaches the panel through the loader, not through this result.
     */
    @Override
    public void onRequestSuccess(String o) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Newest first, so the ten rows updateNews takes are the ten latest.
        return new CursorLoader(
                getActivity(),
                GMContentProvider.CONTENT_NEWS_URI,
                null,
                null,
                null,
                "date DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        // Each delivered cursor gets its own observer, so a change to that cursor's contents, such
        // as a requery, redraws the news without a new load.
        cursor.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                updateNews(cursor);
            }

        });
        updateNews(cursor);
    }

    /**
     * Example: with 25 rows, i reaches 10 after the tenth item and the loop breaks, giving 10
     * items; with 3 rows the cursor moves past the last row and the loop ends with 3. An empty
     * cursor changes nothing and leaves progress on.
     */
    private void updateNews(Cursor cursor) {
        if (mAirNews != null) {
            if (cursor.getCount() > 0) {
                int i = 0;
                List<News> newsList = new ArrayList<News>();
                cursor.moveToFirst();
                // Only the first ten news items are shown
                while (!cursor.isAfterLast()) {
                    newsList.add(new News(cursor));
                    i++;
                    if (i > 9)
                        break;
                    cursor.moveToNext();
                }
                setProgress(false);
                mAirNews.setNews(newsList);
            }
        } else {
            setProgress(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onNewsClick(News news) {
        getActivity().startActivity(
                ReadingActivity.newDetailNews(
                    getActivity(),
                    news,
                        false,
                        -1
                )
        );
        // Called straight after startActivity so the fade replaces the default transition for this
        // launch.
        getActivity().overridePendingTransition(R.anim.v2andlib_fadein, R.anim.v2andlib_fadeout);
    }

    @Override
    public void onProgressChange(String link, float percent) {

    }

    @Override
    public void onPrepare(boolean prepare) {
        mBMain.setPrepare(prepare);
        mBMain.setImagePlay();
        mBNative.setPrepare(prepare);
        mBBest.setPrepare(prepare);
        mBRussian.setPrepare(prepare);
        mBNative.setImagePlay();
        mBBest.setImagePlay();
        mBRussian.setImagePlay();
    }

    @Override
    public void onPlay(boolean play) {
        mBMain.setImagePlay();
        mBNative.setImagePlay();
        mBBest.setImagePlay();
        mBRussian.setImagePlay();
    }

    @Override
    public void onError() {
        // Only the main view is reset, and the quality setting falls back to Const.AUDIO_STREAM
        // for its next stream.
        mBMain.setPrepare(false);
        mBMain.setImagePlay();
        mSettings.setQuality(Const.AUDIO_STREAM);
        Toast.makeText(getActivity(), R.string.error_play, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onConnected(MusicPlayerService service) {
        mBMain.setMusicService(service);
        mBNative.setMusicService(service);
        mBBest.setMusicService(service);
        mBRussian.setMusicService(service);
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the content action is handled; the other registered actions reach this receiver
            // but change nothing.
            if (intent.getAction().equals("com.greensight.dalterel.ACTION_OBTAIN_CONTENT")) {
                mBMain.setBroadcast(mApp.getCurrentBroadcast(), mApp.getNextBroadcast());
            }

        }

    };
}
