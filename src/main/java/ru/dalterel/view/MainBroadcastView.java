/*
 * Drives the main broadcast panel: a title, a FlipperBroadcastInfo with guests, hosts and the next
 * show, a play button, and call, SMS, tweet and vote buttons. The play and video buttons call the
 * MusicPlayerService given through setMusicService, so it must be set before they are tapped; the
 * audio URL comes from setAudioStream. setBroadcast pushes the broadcast data into the flipper and
 * sets the play view's time range. setImagePlay and setImageAllPlay refresh the play icon and
 * label from the service's state. Two popups, one for voting and one for stream quality, report
 * back through the listener interfaces this class implements.
 */
package ru.dalterel.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.dalterel.R;
import ru.dalterel.activity.VideoActivity;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.popup.StreamQualityPopup;
import ru.dalterel.popup.VotePopup;
import ru.dalterel.service.MusicPlayerService;
import ru.dalterel.system.GMSettings;
import ru.dalterel.system.Utils;

public class MainBroadcastView extends LinearLayout implements View.OnClickListener, 
                                                               VotePopup.OnVoteListener,
                                                               StreamQualityPopup.OnStreamQualityListener {
	
	/**
	 * Optional; it is notified only when a video button is tapped.
	 */
	private IPlayClickListener playClickListener;
    private final TextView mTvTitle;
    private final FlipperBroadcastInfo mFlipper;
    private final PlayListenView mTvListenerNew;
    /**
     * Both popups are created once in the constructor and shown again on each request.
     */
    private final VotePopup mVotePopUp;
    private final StreamQualityPopup mStreamQualityPopUp;
    private final GMSettings mSettings;
    private Broadcast mCurrentBroadcast;
    private MusicPlayerService mMusicService;
    /**
     * The stream the play button passes to playStop, and the one setImagePlay asks isThisPlaying
     * about.
     */
    private String mStream;
    private TextView listen_text;
    
    
	public IPlayClickListener getPlayClickListener() {
		return playClickListener;
	}

	public void setPlayClickListener(IPlayClickListener playClickListener) {
		this.playClickListener = playClickListener;
	}

	public MainBroadcastView(Context context) {
        this(context, null);
    }

    public MainBroadcastView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_main_broadcast, this);

        mSettings = new GMSettings(context);

        mTvTitle = (TextView) findViewById(R.id.cb_title);
        mFlipper = (FlipperBroadcastInfo) findViewById(R.id.cb_flipper);
        
        mTvListenerNew = (PlayListenView) findViewById(R.id.cb_listen_new);

        findViewById(R.id.cb_see).setOnClickListener(this);
        findViewById(R.id.cb_see_main).setOnClickListener(this);
        mTvListenerNew.setOnClickListener(this);
        // A long press opens the quality popup centered over this view. Returning true consumes
        // the event, so the normal click does not also fire.
        mTvListenerNew.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mStreamQualityPopUp.showAtLocation(MainBroadcastView.this, Gravity.CENTER, 0, 0);
                return true;
            }
        });

        findViewById(R.id.mb_call).setOnClickListener(this);
        findViewById(R.id.mb_sms).setOnClickListener(this);
        findViewById(R.id.mb_twitter).setOnClickListener(this);
        findViewById(R.id.mb_vote).setOnClickListener(this);
        
        // Label next to the play icon, switched between the pause and listen strings.
        listen_text = (TextView)findViewById(R.id.pl_text);

        mVotePopUp = new VotePopup(getContext(), this);
        mStreamQualityPopUp = new StreamQualityPopup(getContext(), this);

    }
    
    public void setAudioStream(String audioStream) {
    	mStream = audioStream;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both video buttons clear the service's broadcast and stop audio, notify the optional
            // listener, then start VideoActivity with a fixed stream URL in the VIDEO_STREAM
            // extra.
            case R.id.cb_see_main:
            case R.id.cb_see:
            	mMusicService.setBroadcast(null);
            	mMusicService.stopPlaying();
            	
       	    	if(playClickListener!=null){
       	    		playClickListener.onClickPlay();		
       	    	}
                Intent videoIntent = new Intent(getContext(), VideoActivity.class);
                videoIntent.putExtra(VideoActivity.VIDEO_STREAM, "http://video.radio.example/rufm.m3u8");
                
                getContext().startActivity(videoIntent);
            break;

            // Clears the service's broadcast, then hands mStream to playStop.
            case R.id.cb_listen_new:
            	mMusicService.setBroadcast(null);
            	mMusicService.playStop(mStream);
            
            break;
            // ACTION_CALL dials right away instead of opening the dialer, and it needs the
            // CALL_PHONE permission.
            case R.id.mb_call:
                Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+70000000001."));
                getContext().startActivity(call);
            break;

            case R.id.mb_vote:
                mVotePopUp.showAtLocation(this, Gravity.CENTER, 0, 0);
            break;

            // A smsto: URI with ACTION_SENDTO opens a message composer addressed to that number.
            case R.id.mb_sms:
                Uri uri = Uri.parse("smsto:+70000000002");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                getContext().startActivity(it);
            break;
            // Builds a tweet-intent URL with URL-encoded prefilled text. If an installed handler's
            // package starts with "com.twitter", the intent is pinned to it, and when several
            // match, the last one wins. Otherwise any handler, such as a browser, opens the URL.
            case R.id.mb_twitter:
                final String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s",
                        Utils.urlEncode("@example_radio "));

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
                List<ResolveInfo> matches = getContext().getPackageManager()
                        .queryIntentActivities(intent, 0);

                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                        intent.setPackage(info.activityInfo.packageName);
                    }
                }

                getContext().startActivity(intent);
            break;
        }
    }

    private void setStream(String stream) {
        getResources().getString(R.string.app_name);

        if (mCurrentBroadcast != null) {
            mCurrentBroadcast.getName();
        }
    }

    /**
     * The flipper gets both broadcasts either way. With a null current broadcast, the title
     * clears, the play view stops and its time range resets to 0 to 0.
     */
    public void setBroadcast(Broadcast currentBroadcast, Broadcast nextBroadcast) {
        mCurrentBroadcast = currentBroadcast;

        mFlipper.setBroadcast(currentBroadcast, nextBroadcast);

        if (mCurrentBroadcast != null) {
            mTvListenerNew.setTime(mCurrentBroadcast.getStartAt(),
                               mCurrentBroadcast.getEndAt());
            mTvTitle.setText(mCurrentBroadcast.getName());
        } else {
            mTvTitle.setText(null);
            mTvListenerNew.stop();
            mTvListenerNew.setTime(0, 0);
        }
    }

    public void stop() {
        mTvListenerNew.stop();
    }

    /**
     * Forwards the preparing state to the play view's rotation.
     */
    public void setPrepare(boolean prepare) {
        mTvListenerNew.setRotate(prepare);
    }

    @Override
    public void onVote(String phone) {
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        getContext().startActivity(call);
    }

    @Override
    public void onSelectStream(String stream) {
        setStream(stream);
        mSettings.setQuality(stream);
    }

    public void setMusicService(MusicPlayerService s) {
        mMusicService = s;
    }

	/**
	 * Both the icon and the label show pause only while the service plays this panel's own stream;
	 * while another stream plays, they show play.
	 */
	public void setImagePlay() {
		if(mTvListenerNew != null && mMusicService != null) {
			mTvListenerNew.setIcon(mMusicService.isThisPlaying(mStream)  ? R.drawable.pause_icon1 : R.drawable.img_playaudio);		
		}
		
		if(listen_text != null && mMusicService != null) {
			listen_text.setText(mMusicService.isThisPlaying(mStream)  ? getContext().getResources()
                    .getString(R.string.cb_pause): getContext().getResources().getString(R.string.cb_listen));		
		}
	}
	
	/**
	 * Here the icon follows whether the service plays anything at all, while the label still
	 * follows mStream only.
	 */
	public void setImageAllPlay(){
		if(mTvListenerNew != null && mMusicService != null) {
			mTvListenerNew.setIcon(mMusicService.isPlaying()  ? R.drawable.pause_icon1 : R.drawable.img_playaudio);		
		}
		
		if(listen_text != null && mMusicService != null) {
		listen_text.setText(mMusicService.isThisPlaying(mStream)  ? getContext().getResources()
                .getString(R.string.cb_pause): getContext().getResources().getString(R.string.cb_listen));		
		}
	}
	
		/**
		 * Called before the video activity is started from either video button.
		 */
		public interface IPlayClickListener {
			public void onClickPlay();
		}
}
