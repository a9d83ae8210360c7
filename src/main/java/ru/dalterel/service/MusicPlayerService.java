/*
 * Plays one network audio stream at a time through FFmpegMediaPlayer. It reports state to a single
 * registered listener and through app-wide broadcasts. A client binds, gets the instance from
 * MusicBinder, sets a listener and calls playPauseStream or playStop with a URL. For a new URL,
 * play() prepares asynchronously; onPrepared then starts playback, shows the foreground
 * notification and starts an InfoThread that reports progress. stop() resets the player, clears
 * mCurrentStream and removes the notification. Errors go through sendBroadcastError, which stops
 * first. mPausedByFocus links a transient focus loss to the next focus gain.
 */
package ru.dalterel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;

import ru.dalterel.R;
import ru.dalterel.activity.ListenBroadcastActivity;
import ru.dalterel.activity.MainActivity;
import ru.dalterel.dao.Broadcast;

import wseemann.media.FFmpegMediaPlayer;

public class MusicPlayerService extends Service implements FFmpegMediaPlayer.OnPreparedListener,
		FFmpegMediaPlayer.OnInfoListener, FFmpegMediaPlayer.OnErrorListener,
		FFmpegMediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener{

	/**
	 * onPrepare gets true when preparation starts and false when it finishes or the player stops.
	 * onPlay gets the player's current isPlaying. onProgressChange gets the stream URL and a
	 * position fraction.
	 */
	public interface OnPlayerChangeListener {
		void onPrepare(boolean prepare);
		void onPlay(boolean play);
		void onError();
		void onProgressChange(String stream, float progress);
	}

	/**
	 * Holds only one listener, so setting a new one replaces the old. When it is null, only the
	 * broadcasts report state.
	 */
	private OnPlayerChangeListener mListener;

	public void setListener(OnPlayerChangeListener listener) {
		mListener = listener;
	}

	private static final String ACTION_PLAY_STOP = "com.greensight.dalterel.action.PLAY_STOP";
	private static final String TAG = "MusicPlayerService_media";
    private static final String ACTION_NEXT_STREAM = "com.greensight.dalterel.action.NEXT_STREAM";


    public static final String ACTION_PLAY_INFO = "com.greensight.dalterel.action.ACTION_PLAY_INFO", ACTION_PLAY_PREPARE = "com.greensight.dalterel.action.ACTION_PLAY_PREPARE";
	public static final String ACTION_CHANGE_PLAY = "com.greensight.dalterel.action.ACTION_CHANGE_PLAY";
	public static final String ACTION_PLAY_ERROR = "com.greensight.dalterel.action.ACTION_PLAY_ERROR";

    public static final String ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE";

    public static final String EXTRA_BROADCAST = "EXTRA_BROADCAST";
    public static final String EXTRA_BROADCAST_ID = "EXTRA_BROADCAST_ID";

    public static final String EXTRA_TIME = "EXTRA_TIME";
    public static final String EXTRA_PREPARE = "EXTRA_PREPARE", EXTRA_SEEK_TO_VALUE = "EXTRA_SEEK_TO_VALUE";
	private static final String EXTRA_STREAM_URL = "streamUrl", EXTRA_TITLE = "EXTRA_TITLE";


	private FFmpegMediaPlayer mPlayer;

    /**
     * Volatile so that stop() clearing it on one thread is seen by the running InfoThread, which
     * then ends its loop.
     */
    private volatile InfoThread mInfoThread;

    /** Set while a transient focus loss holds playback paused; gaining focus then resumes it. */
    private boolean mPausedByFocus;

	/**
	 * mCurrentStream is the URL that is prepared or paused. A matching URL makes play() resume
	 * instead of preparing again.
	 */
	private String mCurrentStream, mTitle, mContent;

    private RemoteViews mNotificationView;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;

	private MusicBinder mBinder = new MusicBinder();

    /**
     * -1 means no broadcast. showNotification then opens MainActivity instead of
     * ListenBroadcastActivity.
     */
    private int mBroadcastId = -1;

    private Broadcast mBroadcast;

	public class MusicBinder extends Binder {
		public MusicPlayerService getService() {
			return MusicPlayerService.this;
		}
	}

	public MusicPlayerService() {
		super();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "MusicPlayerService + onCreate");
		initPlayer();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher);
		final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Focus is requested once, when the service is created, and not again on each play. The
		// result is not checked.
		am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    public void setBroadcast(Broadcast b) {
        mBroadcast = b;
        mBroadcastId = mBroadcast != null ? mBroadcast.getId() : -1;
    }

    public Broadcast getBroadcast() {
        return mBroadcast;
    }

	/**
	 * Any playing stream is paused whatever URL is passed. Otherwise play() either resumes the
	 * same URL or prepares a new one.
	 */
	public void playPauseStream(String url) {
		if (mPlayer.isPlaying())
			pause();
		else
			play(url);
	}

	private void pause() {
		mPlayer.pause();
        // Posts the builder's current state again. The foreground status set in showNotification
        // stays in place.
        mNotificationManager.notify(1, mBuilder.build());
		actionChangePlay();
	}

    public boolean isThisStream(String url) {
        return mCurrentStream != null && mCurrentStream.equals(url);
	}

	/**
	 * Clearing mCurrentStream first makes play() prepare from scratch even for the same URL. When
	 * something is playing, this only stops.
	 */
	public void playStop(String url) {
        mCurrentStream = null;
		if (isPlaying()) {
			stop();
		} else {
			stop();
			play(url);
		}
	}

	public void actionChangePlay() {
		if (mListener != null)
			mListener.onPlay(mPlayer.isPlaying());
	}

	public boolean isAlive() {
		return false;
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

    public boolean isThisPlaying(String url) {
        return isPlaying() && isThisStream(url);
    }

	/**
	 * progress is a fraction of the duration. For example, 0.25 of 200000 ms seeks to 50000 ms.
	 */
	public void seekMusic(float progress) {
		mPlayer.seekTo((int) (mPlayer.getDuration() * progress));
	}

	public static void actionStop(Context c) {
		Intent intent = new Intent(c, MusicPlayerService.class);
		c.stopService(intent);
	}
	@Override
	public void onDestroy() {
		Log.d(TAG, "MusicPlayerService onDestroy");
		stop();
        // Runs before release() because actionChangePlay queries mPlayer.isPlaying().
        actionChangePlay();
		mPlayer.release();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		super.onDestroy();
	}

	/**
	 * Every new player has to have all four listeners registered again, which is why play() calls
	 * this after release().
	 */
	private void initPlayer() {
		mPlayer = new FFmpegMediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
	}

    public void stopPlaying() {
        stop();
    }

	/**
	 * Listeners hear "not preparing" before the player is reset, and the current stream is
	 * cleared, so the next play() prepares again. The progress thread is not interrupted: its loop
	 * ends once isPlaying() turns false.
	 */
	private synchronized void stop() {
        if (mListener != null)
            mListener.onPrepare(false);

        sendBroadcastPrepared(false);

        hideNotification();
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.reset();
        }
        mInfoThread = null;
        mCurrentStream = null;
        mPausedByFocus = false;
		actionChangePlay();
	}

	private void play(String url) {
        if (!this.isThisStream(url)) {
            stop();
            // The URL is stored before preparing, so a call that repeats it while preparing or
            // paused takes the resume branch.
            mCurrentStream = url;
            // The player is released and replaced rather than reused for each new stream.
            mPlayer.release();
            initPlayer();
            try {
                mPlayer.reset();

                mPlayer.setDataSource(mCurrentStream);
                mPlayer.prepareAsync();
                if (mListener != null) {
                    mListener.onPrepare(true);
                }
                sendBroadcastPrepared(true);
            } catch (IOException e) {
                // sendBroadcastError calls stop(), which clears mCurrentStream again, so the next
                // play() retries preparation.
                sendBroadcastError();
                e.printStackTrace();
            }
        } else {
            // Resuming by hand clears the focus flag, so a later focus gain does not call play()
            // again.
            mPausedByFocus = false;
            mPlayer.start();
            mInfoThread = new InfoThread();
            mInfoThread.start();
            actionChangePlay();
        }
        // On a first play this posts the builder with only its icon set, until onPrepared fills in
        // the rest.
        mNotificationManager.notify(1, mBuilder.build());
	}

	@Override
	public void onPrepared(FFmpegMediaPlayer mp) {
		if (mListener != null) {
			// false here signals that preparation has ended, matching the true sent from play().
			mListener.onPrepare(false);
		}
        sendBroadcastPrepared(false);
		mp.start();

        mInfoThread = new InfoThread();
        mInfoThread.start();
		// Uses startForeground, which keeps the service running while the stream plays.
		showNotification();
        actionChangePlay();


	}

    @Override
    public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
        sendBroadcastError();
        // The player has already been stopped and reset by sendBroadcastError.
        return false;
    }


	@Override
	public boolean onInfo(FFmpegMediaPlayer mp, int what, int extra) {

		return false;
	}

	@Override
	public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
	}

    /**
     * stop() runs first, so the listener and receivers see the player already reset.
     */
    private void sendBroadcastError() {
        Intent intent = new Intent(ACTION_PLAY_ERROR);
        // Because stop() also calls onPrepare(false) and sends a prepare broadcast, receivers see
        // "not preparing" before the error.
        stop();
        if (mListener != null)
            mListener.onError();
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Synchronized with stop(), so a progress read cannot run while stop() is stopping and
     * resetting the player.
     */
    private synchronized void sendBroadcastProgress() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            // The +1 keeps the divisor non-zero when the duration is 0. For example, a position of
            // 30000 with a duration of 59999 gives 0.5.
            float percent = (float) mPlayer.getCurrentPosition() / (mPlayer.getDuration() + 1);
            if (mListener != null)
                mListener.onProgressChange(mCurrentStream, percent);

        }
    }

    private void sendBroadcastPrepared(boolean complete) {
        Intent intent = new Intent(ACTION_PLAY_PREPARE);
        intent.putExtra(EXTRA_PREPARE, complete);
        // Sent app-wide with sendBroadcast, not through LocalBroadcastManager. EXTRA_PREPARE is
        // true while preparing and false once preparing ends or playback stops.
        getApplicationContext().sendBroadcast(intent);
    }


	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again after all have
		// unbound.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Gain resumes playback that a transient loss paused and restores full volume. Ducking
		// lowers volume to 10%. A transient loss pauses, and a permanent loss stops and resets.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			if (mPlayer != null) {
				// mCurrentStream still holds the paused URL, so play() takes the resume branch and
				// restarts the progress thread.
				if (mPausedByFocus)
					play(mCurrentStream);
				mPlayer.setVolume(1.0f, 1.0f);
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			// stop() also clears mPausedByFocus, so a later gain does not resume.
			stop();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            if (mPlayer != null && mPlayer.isPlaying())
				mPlayer.setVolume(0.1f, 0.1f);
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (mPlayer != null && mPlayer.isPlaying()) {
				pause();
				// Set after pause(), because pause() does not touch the flag itself.
				mPausedByFocus = true;
			}
			break;
		}
	}

    private void showNotification() {
        Intent activityIntent;
        if (mBroadcastId == -1) {
            activityIntent = new Intent(getApplicationContext(), MainActivity.class);
        } else {
            activityIntent = new Intent(getApplicationContext(), ListenBroadcastActivity.class);
            // The id is passed as a String. For example, id 7 becomes "7".
            activityIntent.putExtra(EXTRA_BROADCAST_ID, "" + mBroadcastId);
        }

        // FLAG_UPDATE_CURRENT keeps the pending intent usable for every tap, with the current extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pIntent)
                .setOngoing(true)
                .setAutoCancel(true)
                .setTicker("#ГоворитМосква")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("#ГоворитМосква")
                .setContentText(mContent);

        Notification notification = mBuilder.build();


        startForeground(1, notification);
    }

    public void hideNotification() {
        if (mNotificationManager != null) {
            // Removes both the posted notification and the foreground status. mNotificationManager
            // is null only before onCreate has run.
            mNotificationManager.cancel(1);
            stopForeground(true);
        }
    }


    /**
     * Reports progress about once a second. It exits by itself when the player stops playing or a
     * newer thread takes its place, so every start needs a new thread.
     */
    private class InfoThread extends Thread {
        @Override
        public void run() {
            setName("INFO PLAY THREAD");
            super.run();

            // report playback progress once a second while playing
            while (mInfoThread == this && mPlayer != null && mPlayer.isPlaying()) {
                try {
                    if (mPlayer != null) {
                        sendBroadcastProgress();
                    }
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
