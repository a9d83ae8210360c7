/*
 * Panel for a stream other than the main one. It shows the current broadcast's title, a flipper
 * with the current and next broadcast, and a PlayListenView whose ring tracks the broadcast's
 * progress. Clicks on the listen button drive the MusicPlayerService passed to setMusicService,
 * using the URL passed to setAudioStream. After playback changes, setImagePlay brings the icon and
 * label in line. A second button hands a plain-text send intent with a preset recipient to
 * startActivity.
 */
package ru.dalterel.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dalterel.R;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.service.MusicPlayerService;

public class OtherBroadcastView extends LinearLayout implements View.OnClickListener
{
    
    private final TextView mTvTitle;
    private final PlayListenView mTvListener;
    private final FlipperBroadcastInfo mFlipper;
    
    private final TextView listen_text;
    private Broadcast mCurrentBroadcast;
    
    private String mStreamUrl;
    
    private MusicPlayerService mMusicService;
    
    public OtherBroadcastView(Context context)
    {
        this(context, null);
    }
    
    public OtherBroadcastView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(context, R.layout.view_other_broadcast, this);
        mTvTitle = (TextView)findViewById(R.id.ob_title);
        mFlipper = (FlipperBroadcastInfo)findViewById(R.id.ob_flipper);
        mTvListener = (PlayListenView)findViewById(R.id.ob_listen);
        mTvListener.setOnClickListener(this);
        mFlipper.setVisibility(View.GONE);
        // pl_text is inside the PlayListenView's own layout, and findViewById searches
        // descendants, so this is the listen button's label.
        listen_text = (TextView)findViewById(R.id.pl_text);
        
        findViewById(R.id.ob_email).setOnClickListener(this);
    }

    public void setPrepare(boolean prepare)
    {
        mTvListener.setRotate(prepare);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ob_listen:
                // This needs the service from setMusicService. The service's broadcast is cleared
                // first, then any different stream that is playing is stopped, so playStop is
                // reached with either this view's stream or nothing playing.
                mMusicService.setBroadcast(null);

                if (mMusicService.isPlaying() && !mMusicService.isThisStream(mStreamUrl))
                {
                    mMusicService.stopPlaying();
                }
                mMusicService.playStop(mStreamUrl);
                
                break;
            case R.id.ob_email:
                Intent write = new Intent(Intent.ACTION_SEND);
                write.setType("text/plain");
                write.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    "info@station.example"
                });
                getContext().startActivity(write);
                break;
            default:
                break;
        }
    }

    public void setAudioStream(String stream)
    {
        mStreamUrl = stream;
    }

    public void setBroadcast(Broadcast currentBroadcast, Broadcast nextBroadcast)
    {
        this.mCurrentBroadcast = currentBroadcast;
        
        // With no current broadcast, the title is cleared, the ring's timer is stopped and both
        // times are zeroed, so RelativeCircleView stops recomputing progress from the clock.
        if (mCurrentBroadcast != null)
        {
            mTvListener.setTime(mCurrentBroadcast.getStartAt(), mCurrentBroadcast.getEndAt());
            mTvTitle.setText(mCurrentBroadcast.getName());
            mFlipper.setBroadcast(currentBroadcast, nextBroadcast);
        }
        else
        {
            mTvTitle.setText(null);
            mTvListener.stop();
            mTvListener.setTime(0,0);
        }
    }

    public void stop()
    {
        mTvListener.stop();
    }

    public void setImagePlay()
    {
        // The icon and label both follow isThisPlaying for this view's stream: a pause icon and
        // pause text while it plays, and a play icon and listen text otherwise.
        mTvListener.setIcon(mMusicService.isThisPlaying(mStreamUrl) ? R.drawable.pause_icon1:R.drawable.img_playaudio);
        if (listen_text!=null&&mMusicService!=null)
        {
            listen_text.setText(mMusicService.isThisPlaying(mStreamUrl) ? getContext().getResources().getString(R.string.cb_pause):getContext().getResources().getString(R.string.cb_listen));
        }
    }

    public void setMusicService(MusicPlayerService service)
    {
        this.mMusicService = service;
    }

    public void setHeader(String header)
    {
        mTvTitle.setText(header);
    }
}
