/*
 * Binds one interview row from a cursor: the announce text as the title, a date label that reads
 * the today string when the date is today, and a row of PhotoView children, one for each guest.
 * Photo views are reused by position from bind to bind, and surplus ones are hidden. The menu
 * button passes the whole view to the listener, which can reach the bound Interview through
 * getData and the button through getAnchor.
 */
package ru.dalterel.view;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.dalterel.R;
import ru.dalterel.dao.Interview;
import ru.dalterel.dao.User;

public class InterviewItemView extends CursorView implements View.OnClickListener {

    /**
     * Day and month name in the default locale, lowercased when used: "5 March" becomes "5 march".
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("d MMMM");

    private final TextView mTvTitle;
    private final View mClickButton;
    private LinearLayout mPhotoLayout;
    private Interview mInterview;
    /**
     * Must be non-null, because onClick calls it without a check.
     */
    private OnInterviewClickListener mListener;

    public InterviewItemView(Context context, OnInterviewClickListener listener) {
        super(context);
        mListener = listener;

        inflate(context, R.layout.view_interview, this);
        mTvTitle = (TextView) findViewById(R.id.interview_title);
        mPhotoLayout = (LinearLayout) findViewById(R.id.foto_layout);

        mClickButton = findViewById(R.id.menu);
        mClickButton.setOnClickListener(this);
    }

    /**
     * Exposes the menu button view, the one whose click triggers the listener.
     */
    public View getAnchor() {
        return mClickButton;
    }

    @Override
    public void bindCursor(Cursor cursor) {
        // A new Interview is built on every bind; getData and getInterviewId read this latest one.
        mInterview = new Interview(getContext(), cursor);

        mTvTitle.setText(mInterview.getAnnounce());

        Date date = mInterview.getStartAt();

        String d;

        if (DateUtils.isToday(date.getTime())) {
            d = getResources().getString(R.string.today);
        } else {
            d = SDF.format(date).toLowerCase();
        }

        manageGuests(d);
    }

    /**
     * With no guests, index 0 is still filled with a null user so the date shows. Every photo view
     * gets the same favorite flag.
     */
    private void manageGuests(String d) {
        List<User> guests = mInterview.getGuests();

        if (guests.size() == 0) {
            initInterviewView(0, null, d, mInterview.isFavorite());
        } else {
            for (int i = 0; i < guests.size(); i++) {
                User user = guests.get(i);
                initInterviewView(i, user, d, mInterview.isFavorite());
            }
        }

        // Surplus photo views are hidden, not removed, so the next bind can reuse them instead of
        // creating new ones. Without guests, the one view that shows the date stays.
        int shown = Math.max(guests.size(), 1);
        if (mPhotoLayout.getChildCount() > shown) {
            for (int i = shown; i < mPhotoLayout.getChildCount(); i++) {
                mPhotoLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * With 2 existing children and 3 guests, children 0 and 1 are refilled and a new PhotoView is
     * appended for index 2.
     */
    private void initInterviewView(int index, User user, String d, boolean favorite) {
        PhotoView phView = null;

        if (index >= mPhotoLayout.getChildCount()) {
            phView = new PhotoView(getContext(), user, d, favorite);
            mPhotoLayout.addView(phView);
        } else {
            phView = (PhotoView) mPhotoLayout.getChildAt(index);
            phView.setVisibility(View.VISIBLE);
            phView.initView(user, d, favorite);
        }
    }

    public Interview getData() {
        return mInterview;
    }

    /**
     * Requires a prior bindCursor; before that, mInterview is null.
     */
    public int getInterviewId() {
        return mInterview.getId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu:
                mListener.setOnInterviewClick(this);
                break;
        }
    }

    public interface OnInterviewClickListener {
        void setOnInterviewClick(InterviewItemView view);
    }
}
