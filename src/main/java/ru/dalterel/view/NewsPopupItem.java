/*
 * Inflates a single popup-menu row and shows the action text passed to the constructor, which is
 * stored before init runs because init reads it to fill the label.
 */
package ru.dalterel.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dalterel.R;

public class NewsPopupItem extends LinearLayout
{
    
    private String mText;
    private TextView mTvText;
    
    public NewsPopupItem(Context context, String action)
    {
        super(context);
        mText = action;
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.view_popup_item, this);
        mTvText = (TextView)findViewById(R.id.tvItemPopup);
        mTvText.setText(mText);
    }

}
