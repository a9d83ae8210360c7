/*
 * Shows a stream-quality picker, two thirds of the screen wide, with four quality rows and a
 * cancel row, and passes the chosen stream constant from Const to the listener. A tap on any of
 * the five rows dismisses the popup, and cancel dismisses it without notifying the listener.
 */
package ru.dalterel.popup;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import ru.dalterel.R;
import ru.dalterel.activity.BaseActivity;
import ru.dalterel.system.Const;

/**
 * PopupWindow отображения списка качества онлайн-вещания
 */

public class StreamQualityPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Called without a null check, so callers must pass a listener.
     */
    private final OnStreamQualityListener mListener;

    public StreamQualityPopup(Context context, OnStreamQualityListener listener) {
        super(context);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((BaseActivity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);
        // Integer division runs first: a 720 px wide screen gives 240 * 2 = 480.
        int width = displaymetrics.widthPixels / 3 * 2;

        this.setWidth(width);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        final View view = View.inflate(context, R.layout.popup_stream, null);
        this.setContentView(view);

        this.setFocusable(true);
        this.setOutsideTouchable(true);

        mListener = listener;

        view.findViewById(R.id.stream_best).setOnClickListener(this);
        view.findViewById(R.id.stream_high).setOnClickListener(this);
        view.findViewById(R.id.stream_middle).setOnClickListener(this);
        view.findViewById(R.id.stream_low).setOnClickListener(this);
        view.findViewById(R.id.stream_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each quality row maps to one Const stream value; stream_cancel has no case and only
            // reaches the dismiss below.
            case R.id.stream_best:
                mListener.onSelectStream(Const.AUDIO_STREAM);
                break;
            case R.id.stream_high:
                mListener.onSelectStream(Const.AUDIO_STREAM_64);
                break;
            case R.id.stream_middle:
                mListener.onSelectStream(Const.AUDIO_STREAM_32);
                break;
            case R.id.stream_low:
                mListener.onSelectStream(Const.AUDIO_STREAM_16);
                break;
        }

        // Sits outside the switch, so the popup closes after any quality row and after cancel.
        dismiss();
    }

    public interface OnStreamQualityListener {
        void onSelectStream(String streamQuality);
    }
}
