/*
 * Shows one archived broadcast (title, start date and an info flipper) with a play/pause control
 * and a seek bar, and keeps them in step with the inherited music player service. Playback
 * position reaches the screen two ways: as system broadcasts carrying EXTRA_TIME, and through the
 * onProgressChange callback, which filters by stream. The receiver is registered in onResume and
 * unregistered in onPause, so broadcast updates only arrive while the fragment is resumed. Seeks
 * from the user go to the service only when this broadcast's mp3 is the current stream.
 */
package ru.dalterel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalterel.R;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.service.MusicPlayerService;
import ru.dalterel.view.FlipperBroadcastInfo;
import ru.dalterel.view.PlayListenView;

public class BroadcastListenFragment extends BasePlayingFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener  {

    /**
     * Argument key that newInstance writes the serialized Broadcast under and onCreateView reads
     * it back from; both sides must use the same key.
     */
    public static final String EXTRA_BROADCAST = "EXTRA_BROADCAST";

    /**
     * Formats the start time as day, full month name and year, after the quoted literal prefix.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("'Запись от' dd MMMM yyyy");

    private PlayListenView mTCVListen;
    private TextView listen_text;

    private FlipperBroadcastInfo mFlipperInfo;
    private SeekBar mSeek;
    private Broadcast mBroadcast;

    /**
     * Handles the two actions registered in onResume. EXTRA_TIME is a fraction of the track, and a
     * missing extra gives 0: with 0.37 the listen view gets 0.37 and the seek bar gets 37, because
     * the cast truncates.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.greensight.dalterel.action.ACTION_PLAY_INFO")) {

                float time = intent.getFloatExtra("EXTRA_TIME", 0);
                mTCVListen.setPercentTime(time);
                mSeek.setProgress((int) (time * 100));

            } else if (action.equals("com.greensight.dalterel.action.ACTION_CHANGE_PLAY")) {

                setImagePlay();
            }
        }
    };


    /**
     * The broadcast goes into the arguments bundle so it survives fragment recreation;
     * onCreateView casts it back.
     */
    public static BroadcastListenFragment newInstance(Broadcast setBroadcast) {
        BroadcastListenFragment fragment = new BroadcastListenFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_BROADCAST, setBroadcast);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();

        // One filter holds both actions. Unregistering in onPause balances this call, so the pair
        // must stay in these two callbacks.
        IntentFilter intFilt = new IntentFilter("com.greensight.dalterel.action.ACTION_PLAY_INFO");
        intFilt.addAction("com.greensight.dalterel.action.ACTION_CHANGE_PLAY");
        getActivity().registerReceiver(mBroadcastReceiver, intFilt);

        mActionBar.setTitle(R.string.archive);
        updateDrawer(false);
        // Refreshes the play icon and label, since playback may have changed while the fragment
        // was paused.
        setImagePlay();
    }


    @Override
    public void onStop() {
        // The notification is hidden only when nothing is playing as the fragment leaves the
        // screen, so active playback keeps it.
        if (!mService.isPlaying()) {
            mService.hideNotification();
        }
        super.onStop();
    }


    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listen_broadcast, null);
        // The broadcast is read before the views are wired, because the title, the date and the
        // flipper all need it; getStartAt is taken as epoch milliseconds for Date.
        mBroadcast = (Broadcast) getArguments().getSerializable(EXTRA_BROADCAST);

        mTCVListen = (PlayListenView) view.findViewById(R.id.lb_listen);
        mTCVListen.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.lb_title)).setText(
                mBroadcast.getName());
        ((TextView) view.findViewById(R.id.lb_date)).setText(
                DATE.format(new Date(mBroadcast.getStartAt())));

        listen_text = (TextView) view.findViewById(R.id.pl_text);

        mFlipperInfo = (FlipperBroadcastInfo) view.findViewById(R.id.lb_info);
        mFlipperInfo.setBroadcast(mBroadcast, null);
        mSeek = (SeekBar) view.findViewById(R.id.lb_seek);
        mSeek.setOnSeekBarChangeListener(this);
        return view;
    }


    /**
     * Shows the pause icon and pause label only when the service reports this broadcast's mp3 as
     * the one playing, and otherwise play and listen. The null checks cover calls made before the
     * view exists or before the service is bound.
     */
    private void setImagePlay() {
        if (mTCVListen != null && mService != null) {
            mTCVListen.setIcon(
                    mService.isThisPlaying(mBroadcast.getAudioMp3())
                            ? R.drawable.pause_icon1
                            : R.drawable.img_playaudio);
        }
        if (listen_text != null && mService != null) {
            listen_text.setText(mService.isThisPlaying(mBroadcast.getAudioMp3()) ?
                    getActivity().getResources().getString(R.string.cb_pause) :
                    getActivity().getResources().getString(R.string.cb_listen));
        }
    }

    /**
     * Like setImagePlay, except that the icon follows whether the service plays anything at all;
     * the label still checks this broadcast's stream.
     */
    private void setImageAllPlay() {
        if (mTCVListen != null && mService != null) {
            mTCVListen.setIcon(
                    mService.isPlaying()
                            ? R.drawable.pause_icon1
                            : R.drawable.img_playaudio);
        }
        if (listen_text != null && mService != null) {
            listen_text.setText(mService.isThisPlaying(mBroadcast.getAudioMp3())?
                    getActivity().getResources().getString(R.string.cb_pause):
                    getActivity().getResources().getString(R.string.cb_listen));

        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        setImageAllPlay();
    }


    /**
     * Запуск воспроизведения
     *
     * @param v view
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.lb_listen: {
                // A broadcast without an mp3 address ignores taps.
                if (mBroadcast.getAudioMp3() != null) {
                    playPauseBroadcast(mBroadcast);
                }
                break;
            }
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The fromUser check keeps progress set by code (from the receiver and onProgressChange)
        // from being sent back as a seek. Progress is divided by 100 into the fraction the service
        // gets, so 50 becomes 0.5.
        if (fromUser && mService.isThisPlaying(mBroadcast.getAudioMp3())) {
            mService.seekMusic(progress / 100f);
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // DO NOTHING
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // DO NOTHING
    }


    @Override
    public void onProgressChange(String stream, float progress) {
        // Progress for any other stream is dropped, so another track playing in the service can't
        // move this screen's controls.
        if (stream.equals(mBroadcast.getAudioMp3())) {
            mTCVListen.setPercentTime(progress);
            mSeek.setProgress((int) (progress * 100));
        }
    }


    @Override
    public void onPrepare(boolean prepare) {
        setProgress(prepare);
    }


    @Override
    public void onPlay(boolean playing) {
        setImagePlay();
    }

    @Override
    public void onError() {
    }

    @Override
    protected void onConnected(MusicPlayerService service) {
        setImagePlay();
    }
}
