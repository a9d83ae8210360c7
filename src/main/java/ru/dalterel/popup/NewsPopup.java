/*
 * Shows a rubric picker, two thirds of the screen wide, whose rows are rebuilt from the stored
 * rubric list each time showAsDropDown is called. The first row stands for all rubrics and carries
 * tag -1, and each rubric row carries its list index as its tag. A tap passes that tag to the
 * listener and dismisses the popup. setRubricList only stores the list, so a new list appears at
 * the next showAsDropDown, and while the list is null a toast is shown instead of the popup.
 */
package ru.dalterel.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.List;

import ru.dalterel.R;
import ru.dalterel.activity.BaseActivity;
import ru.dalterel.dao.Rubric;
import ru.dalterel.view.NewsPopupItem;

/**
 * PopupWindow отображения списка рубрик
 */
public class NewsPopup extends PopupWindow implements View.OnClickListener {

    private LinearLayout mLlContainer;
    private OnSetChoiceNewsListener mListener;
    /**
     * May be null until rubrics are supplied; showAsDropDown checks this before building rows.
     */
    private List<Rubric> mList;
    /**
     * Kept so rows and the toast can be built later, when the popup is shown.
     */
    private Context mContext;

    public NewsPopup(Context context, List<Rubric> list, OnSetChoiceNewsListener listener) {
        super(context);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        mListener = listener;
        mContext = context;
        mList = list;
        init(context);

    }


    /**
     * Does not refresh an open popup; the rows are rebuilt only in showAsDropDown.
     */
    public void setRubricList(List<Rubric> list) {
        mList = list;
    }

    private void init(Context context) {
        View view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_news, null);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((BaseActivity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels / 3 * 2;
        this.setWidth(width);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable(context.getResources()
                .getColor(android.R.color.transparent)));
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        // Container for the rubric rows, cleared and refilled on every show.
        mLlContainer = (LinearLayout) view.findViewById(R.id.llContainerNews);

        this.setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // The tag is -1 for the all-rubrics row or a rubric index; mListener is called without a
        // null check, so it must be non-null.
        mListener.setChoiceNews((Integer) v.getTag());
        dismiss();
    }

    @Override
    public void showAsDropDown(@NonNull View anchor) {
        if (mList == null) {
            Toast.makeText(mContext, "Рубрики загружаються. Попробуйте позже.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Clearing first keeps rows from piling up when the popup is shown more than once.
        mLlContainer.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        NewsPopupItem npi = new NewsPopupItem(mContext, mContext.getResources()
                .getString(R.string.fn_all_rubrics));
        // -1 cannot clash with a list index: with three rubrics the tags are -1, 0, 1 and 2.
        npi.setTag(-1);
        npi.setOnClickListener(this);
        mLlContainer.addView(npi, params);
        for (int i = 0; i < mList.size(); i++) {
            npi = new NewsPopupItem(mContext, mList.get(i).getName());
            npi.setTag(i);
            npi.setOnClickListener(this);
            mLlContainer.addView(npi, params);
        }
        super.showAsDropDown(anchor);
    }

    public interface OnSetChoiceNewsListener {
        void setChoiceNews(int choice);
    }
}
