/*
 * Shows a focusable popup, two thirds of the screen wide, with a share row and a favorites row,
 * and reports the tapped row to a listener as an InterviewDialogChoice. The constructor inflates
 * and sizes the layout through init, measures the inflated view, then stores the listener, and
 * onClick maps the tapped view id to a choice. setIsFavorite changes the favorites row text and
 * relies on init having already set mInFavorites. A tap does not dismiss the popup by itself.
 */
package ru.dalterel.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import ru.dalterel.R;
import ru.dalterel.activity.BaseActivity;
import ru.dalterel.system.Utils;

/**
 * PopupWindow отображения выбора опций элемента списка интервью
 */

public class InterviewPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Inflated content view, kept in a field so the constructor can measure it after init has run.
     */
    private View view;
    private OnSetDialogChoiceListener mListener;
    /**
     * Favorites row, looked up in init; its text is switched by setIsFavorite.
     */
    private TextView mInFavorites;

    /**
     * true shows R.string.di_outfavorites and false shows R.string.di_infavorites; either way a
     * tap on this row still sends IN_FAVORITES.
     */
    public void setIsFavorite(boolean isFavorites){
        mInFavorites.setText(isFavorites
                 ? R.string.di_outfavorites
                 : R.string.di_infavorites);
    }

    public InterviewPopup(Context context, OnSetDialogChoiceListener listener) {
        super(context);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // init must run before the measure calls below, since it is what assigns view.
        init(context);

        int heightSpecs = View.MeasureSpec.makeMeasureSpec(WindowManager.LayoutParams.WRAP_CONTENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int widthSpecs = View.MeasureSpec.makeMeasureSpec(WindowManager.LayoutParams.WRAP_CONTENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        view.measure(widthSpecs, heightSpecs);

        // onClick checks this listener for null, so a null listener makes taps do nothing.
        mListener = listener;
    }

    private void init(Context context) {
            // The context is cast to BaseActivity below, so any other Context makes construction
            // fail with ClassCastException.
            view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_overflow_interview, null);
        mInFavorites = (TextView) view.findViewById(R.id.inFavorites);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((BaseActivity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);
        // Integer division runs first: a 1080 px wide screen gives 360 * 2 = 720, and a 1000 px
        // one gives 333 * 2 = 666.
        int width = displaymetrics.widthPixels / 3 * 2;
        this.setWidth(width);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable(context.getResources()
                .getColor(android.R.color.transparent)));
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        // Clicks on both rows go to this popup's onClick.
        Utils.setOnClick(view, this, R.id.shared, R.id.inFavorites);

        this.setContentView(view);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shared:
                if (mListener != null)
                    mListener.setDialogChoice(InterviewDialogChoice.SHARED);
                break;
            case R.id.inFavorites:
                if (mListener != null)
                    mListener.setDialogChoice(InterviewDialogChoice.IN_FAVORITES);
                break;

        }
    }

    public enum InterviewDialogChoice {SHARED, IN_FAVORITES}

    public interface OnSetDialogChoiceListener {
        void setDialogChoice(InterviewDialogChoice choice);
    }
}
