/*
 * Listen button made of a progress ring, an icon and a label, all inflated from one layout. The
 * ring methods pass straight to the RelativeCircleView, so rotation, stopping and progress behave
 * as that class draws them. setIcon replaces the drawable from a resource id, and setText takes
 * either a plain string or a string resource.
 */
package ru.dalterel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.dalterel.R;

public class PlayListenView extends RelativeLayout
{
    private final RelativeCircleView mBack;
    private final ImageView mIcon;
    private final TextView mText;
    
    public PlayListenView(Context context)
    {
        this(context, null);
    }
    
    public PlayListenView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(context, R.layout.view_play_listen, this);
        mBack = (RelativeCircleView)findViewById(R.id.pl_back_circle);
        mIcon = (ImageView)findViewById(R.id.pl_icon);
        mText = (TextView)findViewById(R.id.pl_text);
    }

    public void setRotate(boolean rotate)
    {
        mBack.setRotate(rotate);
    }
    
    public void stop()
    {
        mBack.stop();
    }
    
    public void setPercentTime(float time)
    {
       mBack.setPercentTime(time);
    }
    
    public void setTime(long timestart, long timeend)
    {
        // Times are milliseconds, compared with System.currentTimeMillis; passing zero for both
        // turns off clock-based progress.
        mBack.setTime(timestart, timeend);
    }
    
    public void setIcon(int iconId)
    {
        mIcon.setImageDrawable(getResources().getDrawable(iconId));
    }
    
    public void setText(String str)
    {
        mText.setText(str);
    }
    
    public void setText(int resId)
    {
        mText.setText(resId);
    }
}
