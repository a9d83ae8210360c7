/*
 * Cycles a ViewFlipper through up to three panels about the on-air show: guests, hosts and the
 * next broadcast. setBroadcast adds or removes each panel according to the data, then starts
 * automatic flipping when more than one panel is left. The panels are kept in fields, so a removed
 * panel can be added back later. A touch listener on the flipper turns horizontal swipes into
 * manual next or previous flips, each with its matching slide animation.
 */
package ru.dalterel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ru.dalterel.R;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.dao.User;

public class FlipperBroadcastInfo extends LinearLayout{
    private final ViewFlipper mFlipper;
    private final TextView mTvGuest;
    private final TextView mTvHost;
    private final TextView mTvNext;

    /**
     * These containers stay referenced while detached; getParent() returning null marks a panel as
     * currently out of the flipper.
     */
    private final LinearLayout mLLGuest;

    private final LinearLayout mLLHost;

    private final LinearLayout mLLNext;

    private Broadcast mCurrentBroadcast;

    /**
     * X position of the last ACTION_DOWN, compared against the release position to find the swipe
     * direction.
     */
    private float mPositionX;

    public FlipperBroadcastInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_broadcast_info, this);
        mFlipper = (ViewFlipper) findViewById(R.id.bi_flipper);
        mFlipper.setOnTouchListener(flipperTouchListener);
        mTvGuest = (TextView) findViewById(R.id.bi_guest);
        mTvHost = (TextView) findViewById(R.id.bi_host);
        mTvNext = (TextView) findViewById(R.id.bi_next);
        mLLGuest = (LinearLayout) findViewById(R.id.ll_guest);
        mLLHost = (LinearLayout) findViewById(R.id.ll_host);
        mLLNext = (LinearLayout) findViewById(R.id.ll_next);
    }

    /**
     * The flipper shows panels in the order they were added, so a panel added back goes after
     * those already present.
     */
    public void setBroadcast(Broadcast currentBroadcast, Broadcast nextBroadcast) {
        mCurrentBroadcast = currentBroadcast;

        // When the current broadcast is null, the guest and host panels are removed, as they are
        // when it has no guests or hosts, unless no next panel would stay: the flipper needs one.
        if(mCurrentBroadcast != null) {
            if(!mCurrentBroadcast.getGuests().isEmpty()) {
                // Added only when detached, because adding a view that already has a parent throws
                // IllegalStateException.
                if (mLLGuest.getParent() == null) {
                    mFlipper.addView(mLLGuest);
                }

                // Each name is the first name, a space and the last name, joined with ", ": two
                // guests give "Ann Lee, Bob Kay".
                String users = "";

                for(int i = 0; i < mCurrentBroadcast.getGuests().size(); i++) {
                    User guest = mCurrentBroadcast.getGuests().get(i);
                    users += guest.getFirstName() + " " + guest.getLastName();

                    if(i != mCurrentBroadcast.getGuests().size()-1)
                        users += ", ";
                }

                mTvGuest.setText(users);
            } else {
                mFlipper.removeView(mLLGuest);
            }

            if(!mCurrentBroadcast.getHosts().isEmpty()) {
                if (mLLHost.getParent() == null) {
                    mFlipper.addView(mLLHost);
                }

                String users = "";

                for(int i = 0; i < mCurrentBroadcast.getHosts().size(); i++) {
                    User host = mCurrentBroadcast.getHosts().get(i);
                    users += host.getFirstName() + " " + host.getLastName();

                    if(i != mCurrentBroadcast.getHosts().size()-1)
                        users += ", ";
                }

                mTvHost.setText(users);
            } else {
                mFlipper.removeView(mLLHost);
            }
        } else if (nextBroadcast != null) {
            mFlipper.removeView(mLLGuest);
            mFlipper.removeView(mLLHost);
        }

        // The next panel shows only the next broadcast's name.
        if (nextBroadcast != null) {
            mTvNext.setText(nextBroadcast.getName());

            if (mLLNext.getParent() == null) {
                mFlipper.addView(mLLNext);
            }
        } else {
            mFlipper.removeView(mLLNext);
        }

        // With more than one panel, the flipper advances every 5000 ms. With one it stands still:
        // an interval of 0 would flip again and again without a pause.
        if (mFlipper.getChildCount() == 1) {
            mFlipper.stopFlipping();
        } else {
            mFlipper.setFlipInterval(5000);
            mFlipper.startFlipping();
        }
    }

    /**
     * Returns true for every event, so the flipper takes the whole gesture and receives the
     * release. Moves of 10 px or less count as taps. A drag from x=200 to x=150 gives deltaX 50,
     * so the next panel is shown.
     */
    private OnTouchListener flipperTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPositionX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                // Cancel and outside events are handled like a release, using the X of that last
                // event.
                case MotionEvent.ACTION_OUTSIDE:
                    float toPositionX = event.getX();

                    float deltaX = mPositionX - toPositionX;

                    if(Math.abs(deltaX) > 10) {
                        if (mPositionX > toPositionX) {
                            showNextView();
                        } else if (mPositionX < toPositionX) {
                            showPreviousView();
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Sets reverse-direction animations for this one flip, then restores the forward pair, so
     * later automatic flips slide the usual way.
     */
    private void showPreviousView() {
        mFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slidein_left));
        mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slideout_right));

        mFlipper.showPrevious();

        mFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slidein_right));
        mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slideout_left));
    }

    /**
     * Sets the forward animations again on each call, because showPreviousView may have changed
     * them just before.
     */
    private void showNextView() {
        mFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slidein_right));
        mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slideout_left));

        mFlipper.showNext();
    }
}
