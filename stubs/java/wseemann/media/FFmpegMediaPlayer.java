/*
 * Stand-in for FFmpegMediaPlayer, whose native libraries can't load here: a device that opens the
 * stream over HTTP but renders no sound. prepareAsync reports onPrepared on the main looper, or
 * onError when the stream can't be opened; the play state and a position that advances with real
 * time are kept; the duration comes from the Content-Length at 128 kbit/s (0 for a live stream).
 */
package wseemann.media;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FFmpegMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(FFmpegMediaPlayer mp, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(FFmpegMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(FFmpegMediaPlayer mp, int percent);
    }

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int BYTES_PER_MS = 128000 / 8 / 1000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private String mDataSource;
    private volatile boolean mPlaying;
    private volatile int mDuration;
    private volatile long mPosition;
    private volatile long mStartedAt;
    private volatile int mGeneration;

    public void setAudioStreamType(int streamType) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * The listener is dropped and never called, unlike the library, which passes it info events
     * from playback.
     */
    public void setOnInfoListener(OnInfoListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Dropped as well, so no buffering percentages are ever reported, while the library sends them
     * as a network stream loads.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no data source");
        }
        mDataSource = path;
    }

    public void prepareAsync() {
        if (mDataSource == null) {
            throw new IllegalStateException("no data source");
        }
        final String source = mDataSource;
        final int generation = mGeneration;
        new Thread("FFmpegMediaPlayer prepare") {
            @Override
            public void run() {
                boolean ok;
                long length = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    if (ok) {
                        length = connection.getContentLengthLong();
                        InputStream in = connection.getInputStream();
                        ok = in.read() >= 0;
                        in.close();
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    ok = false;
                }
                final boolean opened = ok;
                final int duration = length > 0 ? (int) (length / BYTES_PER_MS) : 0;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        if (opened) {
                            mDuration = duration;
                            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(FFmpegMediaPlayer.this);
                        } else if (mOnErrorListener != null) {
                            mOnErrorListener.onError(FFmpegMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }
        }.start();
    }

    public void start() {
        if (!mPlaying) {
            mStartedAt = System.currentTimeMillis();
            mPlaying = true;
        }
    }

    public void pause() {
        mPosition = getCurrentPosition();
        mPlaying = false;
    }

    public void stop() {
        // Only pauses, so start() resumes from the same position; in the library, as in Android's
        // MediaPlayer, a stopped player must be prepared again before it can start.
        pause();
    }

    /** Back to the idle state; a prepare still running is forgotten. */
    public void reset() {
        mGeneration++;
        mPlaying = false;
        mPosition = 0;
        mDuration = 0;
        mDataSource = null;
    }

    /** Frees the player, which is not used again; a prepare still running is forgotten. */
    public void release() {
        reset();
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void seekTo(int msec) {
        mPosition = msec;
        mStartedAt = System.currentTimeMillis();
    }

    public int getDuration() {
        return mDuration;
    }

    public int getCurrentPosition() {
        long position = mPosition + (mPlaying ? System.currentTimeMillis() - mStartedAt : 0);
        return (int) (mDuration > 0 ? Math.min(position, mDuration) : position);
    }

    public void setVolume(float left, float right) {
    }
}
