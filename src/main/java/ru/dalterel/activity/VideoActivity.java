/*
 * Plays a video stream whose URL comes in the VIDEO_STREAM extra, stopping the music service and
 * keeping a stub view over the video until playback has really begun. Setup runs from onResume
 * after a short delay, onPrepared starts playback, and a polling thread then hides the stub.
 */
package ru.dalterel.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import ru.dalterel.R;
import ru.dalterel.service.MusicPlayerService;

public class VideoActivity extends Activity implements MediaPlayer.OnPreparedListener {

    public static final String VIDEO_STREAM = "VIDEO_STREAM";
    private VideoView mVideoView;
    private String mVideoUrl;
    private RelativeLayout rootView;
    private View stub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        mVideoView = (VideoView) findViewById(R.id.video_views);
        // Draws the video surface above the window so other views cannot hide it.
        mVideoView.setZOrderOnTop(true);
        mVideoUrl = getIntent().getStringExtra(VIDEO_STREAM);
        rootView = (RelativeLayout) findViewById(R.id.root_video);
        stub = findViewById(R.id.stub);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The handler is created on the main thread, so setup runs there 100 ms after each resume;
        // stopPlayback first drops any earlier player before the path is set again.
        Handler h = new Handler() ;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                stub.setVisibility(View.VISIBLE);
                mVideoView.stopPlayback();
                mVideoView.setVideoPath(mVideoUrl);
                mVideoView.setDrawingCacheEnabled(true);
                mVideoView.setMediaController(new MediaController(VideoActivity.this));
                mVideoView.setOnPreparedListener(VideoActivity.this);
                mVideoView.setZOrderOnTop(true);
                MusicPlayerService.actionStop(getApplicationContext());
            }
        }, 100);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only once the player is prepared; the stub stays until the polling
        // thread hides it.
        mVideoView.start();
        doWorkAround(mp);
    }

    // Keeps the stub over the video until playback has actually started
    private void doWorkAround(final MediaPlayer mp) {
        // Polls every 300 ms until the player reports playing with a position of at least 10 ms,
        // then hides the stub on the UI thread; any exception ends the thread and leaves the stub
        // shown.
        Thread t = new Thread() {
            public void run() {
                try {
                    do {
                        sleep(300);
                    } while (!mp.isPlaying() || mp.getCurrentPosition() < 10);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stub.setVisibility(View.GONE);
                        }
                    });

                } catch (Throwable ignored) {
                }
            }
        };
        t.start();
    }
}
