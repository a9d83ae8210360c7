/*
 * Connects a screen to MusicPlayerService while the screen is started, and makes it the service's
 * listener only while it is resumed. onStart starts and binds the service. The connection callback
 * stores the service and calls onConnected and then onServiceBound. onResume and onPause set and
 * clear the listener, and onStop unbinds. Until the connection arrives mService is null and
 * playPauseBroadcast does nothing.
 */
package ru.dalterel.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ru.dalterel.dao.Broadcast;
import ru.dalterel.service.MusicPlayerService;

/**
 * A screen that plays through MusicPlayerService. The service is started, so playback outlives
 * the screen, and bound while the screen is shown; the resumed screen is its listener.
 */
public abstract class BasePlayingFragment extends BaseFragment implements MusicPlayerService.OnPlayerChangeListener {

    protected MusicPlayerService mService;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((MusicPlayerService.MusicBinder) binder).getService();
            // The connection can arrive after onResume has already run, so the listener is set
            // here when the screen is resumed.
            if (isResumed()) {
                mService.setListener(BasePlayingFragment.this);
            }
            onConnected(mService);
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process ends unexpectedly, not on unbind.
            mService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), MusicPlayerService.class);
        getActivity().startService(intent);
        // bindService returns false when binding fails; onStop unbinds only a successful bind.
        mBound = getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mService != null) {
            mService.setListener(this);
        }
    }

    @Override
    public void onPause() {
        if (mService != null) {
            mService.setListener(null);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }

    protected abstract void onConnected(MusicPlayerService service);

    protected void onServiceBound() {
    }

    /**
     * Hands the broadcast to the service and plays or pauses its record.
     */
    protected void playPauseBroadcast(Broadcast broadcast) {
        if (mService != null) {
            mService.setBroadcast(broadcast);
            mService.playPauseStream(broadcast.getAudioMp3());
        }
    }
}
