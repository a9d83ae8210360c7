/*
 * Keeps process-wide state in the Application object: the GMSettings built in onCreate, a flag for
 * showing a GCM error dialog, and today's broadcast list. setTodayBroadcasts stores the list and
 * then sends an ACTION_OBTAIN_BROADCAST intent, so receivers can read it back through
 * getTodayBroadcasts. getCurrentBroadcast and getNextBroadcast compare the wall clock with that
 * list, which they expect ordered by start time.
 */
package ru.dalterel.system;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;

import ru.dalterel.dao.Broadcast;

public class GMApplication extends Application {

    public static final String ACTION_OBTAIN_BROADCAST = "com.greensight.dalterel.ACTION_OBTAIN_CONTENT";

    private GMSettings mSettings;

    private boolean mShowGCMErrorDialog;

    /**
     * Replaced whole by setTodayBroadcasts; while it is null, both lookups return null.
     */
    private ArrayList<Broadcast> mTodayBroadcasts;
    private Broadcast mCurrentBroadcast;
    /**
     * The last non-null current broadcast. It survives a list replacement and is the anchor
     * getNextBroadcast looks up with indexOf, which matches by equals.
     */
    private Broadcast mLastBroadcast;

    @Override
    public void onCreate() {
        super.onCreate();

        mSettings = new GMSettings(this);
    }

    public boolean isShowGCMErrorDialog() {
        return mShowGCMErrorDialog;
    }

    public void setShowGCMErrorDialog(final boolean showGCMErrorDialog) {
        mShowGCMErrorDialog = showGCMErrorDialog;
    }

    public GMSettings getSettings() {
        return mSettings;
    }

    public void sendGetBroadcastIntent() {
        Intent intent = new Intent(ACTION_OBTAIN_BROADCAST);
        sendBroadcast(intent);
    }

    public void setTodayBroadcasts(ArrayList<Broadcast> broadcasts) {
        mTodayBroadcasts = broadcasts;
        sendGetBroadcastIntent();
    }

    public ArrayList<Broadcast> getTodayBroadcasts() {
        return mTodayBroadcasts;
    }

    /**
     * Start and end are compared with System.currentTimeMillis(), so they are epoch milliseconds.
     * Both bounds are strict, so at exactly a start or end instant a broadcast is not current.
     * Before the first start no branch matches and the result is null.
     */
    public Broadcast getCurrentBroadcast() {
        if (mTodayBroadcasts != null) {
            long time = System.currentTimeMillis();
            mCurrentBroadcast = null;
            for (int i = 0; i < mTodayBroadcasts.size(); i++) {
                Broadcast b = mTodayBroadcasts.get(i);
                if (time > b.getStartAt() && time < b.getEndAt()) {
                    mCurrentBroadcast = b;
                    break;
                } else if (i < mTodayBroadcasts.size() - 1 && time > b.getEndAt()
                        && time < mTodayBroadcasts.get(i + 1).getStartAt()) {
                    // between two broadcasts: the upcoming one counts as current
                    mCurrentBroadcast = mTodayBroadcasts.get(i + 1);
                }
            }
            if (mCurrentBroadcast != null) {
                mLastBroadcast = mCurrentBroadcast;
            }
            return mCurrentBroadcast;
        }
        return null;
    }

    /**
     * Calls getCurrentBroadcast first to refresh the anchor. Example: A runs 10:00–11:00 and B
     * 12:00–13:00; at 11:30 B counts as current, its index is 1, index 2 is out of range, so the
     * result is null; at 09:00, with no earlier anchor, A is returned.
     */
    public Broadcast getNextBroadcast() {
        getCurrentBroadcast();
        if (mTodayBroadcasts != null && !mTodayBroadcasts.isEmpty()) {
            // indexOf gives -1 when there is no anchor in this list (none yet, or one from an
            // earlier list), and -1 + 1 then returns the first broadcast while it is still to come.
            int index = mTodayBroadcasts.indexOf(mLastBroadcast);
            if (index < 0 && System.currentTimeMillis() >= mTodayBroadcasts.get(0).getStartAt()) {
                return null;
            }
            if (index + 1 < mTodayBroadcasts.size()) {
                return mTodayBroadcasts.get(index + 1);
            }
        }
        return null;
    }

}
