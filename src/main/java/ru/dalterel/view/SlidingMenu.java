/*
 * Side menu with eight fixed entries. setSelection gives the entry whose id matches the selected
 * background and gives every other entry the normal one.
 */
package ru.dalterel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.dalterel.R;
import ru.dalterel.system.Utils;

public class SlidingMenu extends LinearLayout
{
    
    private static final int[] MenuIds = {
        R.id.slm_about, R.id.slm_news, R.id.slm_air,
        R.id.slm_archive, R.id.slm_schedule, R.id.slm_settings,
        R.id.slm_favourite, R.id.slm_interview };
    private View[] mViews;

    public SlidingMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(context, R.layout.sliding_menu_view, this);
        mViews = new View[MenuIds.length];
        for (int i = 0; i < MenuIds.length; i++)
        {
            mViews[i] = findViewById(MenuIds[i]);
        }
    }

    public void setSelection(int viewId)
    {
        int pad = Utils.setDpAsPixels(10, getContext());
        for (int i = 0; i < MenuIds.length; i++)
        {
            // Every entry is restyled on each call, so the previous selection is cleared without
            // being remembered. An id outside MenuIds leaves no entry selected.
            mViews[i].setBackgroundResource(
                viewId == MenuIds[i]
                    ? R.drawable.selector_slm_item_sc
                    : R.drawable.selector_slm_item);
            // Padding is set again after the background because a new background drawable can
            // replace the view's padding.
            mViews[i].setPadding(pad, pad, pad, pad);
        }
    }

}
