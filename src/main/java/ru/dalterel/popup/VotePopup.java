/*
 * Shows a vote picker sized to its content, with three vote rows and a cancel row. It passes a
 * fixed string for the chosen row to the listener as onVote's phoneNumber argument. Any tap
 * dismisses the popup, and cancel dismisses it without a call.
 */
package ru.dalterel.popup;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import ru.dalterel.R;

/**
 * PopupWindow отображения списка для голосования
 */

public class VotePopup extends PopupWindow implements View.OnClickListener {

    /**
     * Invoked without a null check, so it must be non-null.
     */
    private final OnVoteListener mListener;

    public VotePopup(Context context, OnVoteListener listener) {
        super(context);
        this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        final View view = View.inflate(context, R.layout.popup_vote, null);
        this.setContentView(view);

        this.setFocusable(true);
        this.setOutsideTouchable(true);

        mListener = listener;

        view.findViewById(R.id.vote_one).setOnClickListener(this);
        view.findViewById(R.id.vote_two).setOnClickListener(this);
        view.findViewById(R.id.vote_three).setOnClickListener(this);
        view.findViewById(R.id.vote_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // vote_one, vote_two and vote_three each map to their own fixed string; vote_cancel has no
        // case.
        switch (v.getId()) {
            case R.id.vote_one:
                mListener.onVote("80000000001");
                break;
            case R.id.vote_two:
                mListener.onVote("80000000002");
                break;
            case R.id.vote_three:
                mListener.onVote("80000000003");
                break;
        }

        // Runs for every row, so the popup closes after a vote and after cancel.
        dismiss();
    }

    public interface OnVoteListener {
        void onVote(String phoneNumber);
    }
}
