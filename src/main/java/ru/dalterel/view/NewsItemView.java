/*
 * Shows one news row bound from a database cursor. bindCursor turns the current row into a News
 * object, then fills the title and its read-state colour, the date and time labels, the optional
 * preview image, the favourite mark and a row of rubric tags. The tag row reuses its child views
 * across binds, so a recycled row inflates only the tags it lacks. A tap on the menu anchor hands
 * this whole view to the listener given at construction, so the receiver can read the bound item
 * and place a popup at getAnchor.
 */
package ru.dalterel.view;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalterel.R;
import ru.dalterel.dao.News;

public class NewsItemView extends CursorView implements View.OnClickListener
{
    private final TextView mTitle;
    private final TextView mTime;
    private final TextView mDate;
    private final View mAnchorView;
    private FlowLayout mTagLayout;
    private ImageView mFavoriteImage;
    
    private final ImageView mImage;
    
    private News mNews;
    /**
     * Both formats are static and shared by every row. HH:mm gives a 24-hour time such as 14:05,
     * and d MMMM gives the day and full month name in the default locale; both are lower-cased
     * before display.
     */
    private static final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("d MMMM");
    
    private OnNewsMenuClickListener mListener; 
    
    public interface OnNewsMenuClickListener
    {
        public void setNewsMenuClick(NewsItemView newsItem);
    }
    
    public NewsItemView(Context context, OnNewsMenuClickListener listener)
    {
        super(context);
        mListener = listener;
        inflate(context, R.layout.view_news, this);
        
        mTitle = (TextView)findViewById(R.id.news_title);
        mTime = (TextView)findViewById(R.id.tvTime);
        mDate = (TextView)findViewById(R.id.tvDate);
        mTagLayout = (FlowLayout)findViewById(R.id.flow_layout);
        mAnchorView = findViewById(R.id.menu);
        mAnchorView.setOnClickListener(this);
        
        mImage = (ImageView)findViewById(R.id.imageView);
        mFavoriteImage = (ImageView)findViewById(R.id.favorite);
    }
    
    @Override
    public void bindCursor(Cursor cursor)
    {
        Log.d("bind", "Bind one news");
        // Each bind replaces mNews, so getNews and getData return the item of the last bound row.
        mNews = new News(cursor);
        mTitle.setText(mNews.title);
        // Read items get a grey title and unread ones black; both branches set a colour, so a
        // recycled row never keeps the previous row's colour.
        mTitle.setTextColor(mNews.is_read ? getResources().getColor(R.color.set_gray_middle) : getResources().getColor(R.color.base_black));
        parseDate(mNews.published_at);
        if (mNews.preview != null && !mNews.preview.equals(""))
        {
            mImage.setVisibility(View.VISIBLE);
            UrlImageViewHelper.setUrlDrawable(mImage, mNews.preview);
        }
        else
        {
            mImage.setVisibility(View.GONE);
        }
        mFavoriteImage.setVisibility(mNews.is_favorite ? View.VISIBLE : View.GONE);
        setTags();
    }

    public News getData()
    {
        return mNews;
    }

    private void parseDate(Date date)
    {
        // A date that falls on today shows the localised today string; any other day shows the
        // formatted day and month.
        mDate.setText(DateUtils.isToday(date.getTime()) ? getResources().getString(R.string.today) : SDF_DATE.format(date).toLowerCase());
        mTime.setText(SDF_TIME.format(date).toLowerCase());
    }
    
    public News getNews()
    {
        return mNews;
    }

    public View getAnchor()
    {
        return mAnchorView;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.menu:
                mListener.setNewsMenuClick(this);
                break;
        }
    }

    private void setTags()
    {
        // Rubrics arrive as one slash-separated string, so a/b/c gives three tags.
        String[] listTag = mNews.rubrics.split("/");
        int countTags = listTag.length;
        if (countTags > 0)
        {
            mTagLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mTagLayout.setVisibility(View.GONE);
            return;
    
        }
        manageTags(listTag);
    }

    // Reuses existing tag views, inflates missing ones and hides the surplus
    private void manageTags(String[] listTag)
    {
        // For two tags and a layout already holding three children, children 0 and 1 are
        // relabelled and made visible and child 2 is hidden below. With five tags, the three
        // children are reused and two more are inflated and appended.
        for (int i = 0; i < listTag.length; i++)
        {
            String string = listTag[i];
            View itemTag;
            if (i < mTagLayout.getChildCount() && mTagLayout.getChildCount() != 0)
            {
                itemTag = mTagLayout.getChildAt(i);
                itemTag.setVisibility(View.VISIBLE);
                
            }
            else
            {
                // The root of the item_tag layout has to be a TextView, because the label is set
                // through a cast on the inflated view.
                itemTag = View.inflate(getContext(), R.layout.item_tag, null);

                mTagLayout.addView(itemTag);
            }
            ((TextView) itemTag).setText(string);
        }
        if (mTagLayout.getChildCount()>listTag.length)
        {
            for (int i = listTag.length; i < mTagLayout.getChildCount();i++)
            {
                mTagLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

}
