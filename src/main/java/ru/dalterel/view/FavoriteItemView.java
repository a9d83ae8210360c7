/*
 * Renders one favorites-list row from a database cursor, where the row is either a news item or an
 * interview. bindCursor picks the kind by whether the cursor has a "title" column, shows that
 * layout and hides the other, then fills it. The news branch builds a News object, its image and
 * tag chips; the interview branch fills a row of PhotoView children from the decoded users. Child
 * views in the photo row and the tag layout are refilled by position, and surplus ones are hidden.
 * Values stored while binding (id, news flag, share text, News) are read back by onClick, which
 * packs them into the clicked button's tags for the listener.
 */
package ru.dalterel.view;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.dalterel.R;
import ru.dalterel.dao.Interview;
import ru.dalterel.dao.News;
import ru.dalterel.dao.User;
import ru.dalterel.system.Const;
import ru.dalterel.system.Utils;

public class FavoriteItemView extends CursorView implements View.OnClickListener {

    /**
     * Shared formatters built with the default locale: day plus month name, such as "5 March", and
     * 24-hour time, such as "14:05".
     */
    private static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("d MMMM");
    private static final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    private final TextView mTvTitle;
    private final TextView mTitle;
    private final TextView mTime;
    private final TextView mDate;
    private LinearLayout mFotoLayout;
    private LinearLayout mInterviewsLayout;
    private RelativeLayout mNewsLayout;
    /**
     * Set on every bind from the "_id" column, for news and interviews alike; the menu button
     * passes it to the listener.
     */
    private int mId;
    private boolean mIsNews;
    private News mNews;
    private FlowLayout mTagLayout;
    /**
     * Assigned only in the interview branch; the news menu button builds its own share link from
     * mNews instead.
     */
    private String mShareText;
    private OnMenuClickListener mListener;
	/**
	 * Read from the "is_favorite" column and passed to every PhotoView in the row.
	 */
	private boolean mIsFavorite;

    /**
     * Both the news and interview layouts are inflated once into this view, and binding only
     * switches which one is visible. Both menu buttons route to this view's onClick.
     */
    public FavoriteItemView(Context context, OnMenuClickListener listener) {
        super(context);
        mListener = listener;
        inflate(context, R.layout.view_favorite, this);

        mTvTitle = (TextView) findViewById(R.id.interview_title);
        mFotoLayout = (LinearLayout) findViewById(R.id.foto_layout);
        findViewById(R.id.menu).setOnClickListener(this);
        mInterviewsLayout = (LinearLayout) findViewById(R.id.ll_interview);

        mNewsLayout = (RelativeLayout) findViewById(R.id.ll_news);
        mTitle = (TextView) findViewById(R.id.news_title);
        mTime = (TextView) findViewById(R.id.tvTime);
        mDate = (TextView) findViewById(R.id.tvDate);
        mTagLayout = (FlowLayout) findViewById(R.id.flow_layout);
        findViewById(R.id.menu1).setOnClickListener(this);
    }

    /**
     * The cursor must be positioned on a row. getColumnIndex returns -1 for a missing column, so
     * any cursor without "title" is treated as an interview.
     */
    public void bindCursor(Cursor cursor) {        
        mId = Utils.getIntFromCursor(cursor, "_id");

        if (cursor.getColumnIndex("title") > -1) {
            mIsNews = true;
            mInterviewsLayout.setVisibility(View.GONE);
            mNewsLayout.setVisibility(View.VISIBLE);
            bindCursorNews(cursor);
        } else {
            mIsNews = false;
            mInterviewsLayout.setVisibility(View.VISIBLE);
            mNewsLayout.setVisibility(View.GONE);
            bindCursorInterviews(cursor);
        }
    }

    private void bindCursorNews(Cursor cursor) {
        mNews = new News(cursor);
        mTitle.setText(mNews.title);
        
        // Read items get a middle-gray title and unread ones black, so the color is reset on every
        // bind.
        mTitle.setTextColor(mNews.is_read ? getResources().getColor(R.color.set_gray_middle) : getResources().getColor(R.color.base_black));

        parseDate(mNews.published_at);
        
        // The preview is shown only for a non-null, non-empty URL. Otherwise the image view is
        // hidden, since it may still hold an image from an earlier row.
        if(mNews.preview != null && !mNews.preview.equals("")) {
			findViewById(R.id.imageView).setVisibility(VISIBLE);
			UrlImageViewHelper.setUrlDrawable((ImageView) findViewById(R.id.imageView), mNews.preview);
			
		} else {
			findViewById(R.id.imageView).setVisibility(GONE);
		}
        
        setTags();
    }

    /**
     * Shows the today string when the date is today; otherwise shows the day and month
     * lowercased, for example "5 March" becomes "5 march". The time is always shown, as "HH:mm".
     */
    private void parseDate(Date date) {
        String d = SDF_DATE.format(date).toLowerCase();
        if (DateUtils.isToday(date.getTime())) {
            mDate.setText(R.string.today);
        } else {
            mDate.setText(d);
        }
        mTime.setText(SDF_TIME.format(date).toLowerCase());
    }

    /**
     * Reads "_id", "announce", "date" (milliseconds passed to Date), "is_favorite" (1 means
     * favorite) and "resource_uri", and decodes the users through Interview.fromJSON.
     */
    private void bindCursorInterviews(Cursor cursor) {
        mId = Utils.getIntFromCursor(cursor, "_id");
        mTvTitle.setText(Utils.getStringFromCursor(cursor, "announce"));
        // All photo children are cleared here, so initInterviewView below creates a fresh
        // PhotoView for each user.
        mFotoLayout.removeAllViews();

        Date date = new Date(Utils.getLongFromCursor(cursor, "date"));
        List<User> users = Interview.fromJSON(cursor);

        String d = SDF_DATE.format(date).toLowerCase();
        // For a date that falls today, the today string replaces the formatted "d MMMM" text.
        if(DateUtils.isToday(date.getTime())) {
            d = getResources().getString(R.string.today);
        }

		mIsFavorite = Utils.getIntFromCursor(cursor, "is_favorite") == 1;
        
        // The share link is the fixed base URL followed by the row's "resource_uri" value.
        mShareText = "http://radio.example" + Utils.getStringFromCursor(cursor, "resource_uri");
        
        manageUsers(users, d);
    }

    /**
     * An empty list still sets up index 0 with a null user, so the date stays visible. For three
     * users, indices 0, 1 and 2 are filled.
     */
    private void manageUsers(List<User> users, String d) {
        if(users.size() == 0) {
            initInterviewView(0, null, d, mIsFavorite);
        } else {
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                initInterviewView(i, user, d, mIsFavorite);
            }
        }

        // Children past the user count are hidden rather than removed, so a later bind can reuse
        // them. Without users, the one view that shows the date stays.
        int shown = Math.max(users.size(), 1);
        if (mFotoLayout.getChildCount() > shown) {
            for (int i = shown; i < mFotoLayout.getChildCount(); i++) {
                mFotoLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Calls arrive in index order from 0, so an index equal to the child count appends a new
     * PhotoView without gaps. A smaller index refills the existing child and makes it visible
     * again.
     */
    private void initInterviewView(int index, User user, String d, boolean favorite) {
        PhotoView phView = null;

        if(index >= mFotoLayout.getChildCount()) {
            phView = new PhotoView(getContext(), user, d, favorite);
            mFotoLayout.addView(phView);
        } else {
            phView = (PhotoView) mFotoLayout.getChildAt(index);
            phView.setVisibility(View.VISIBLE);
            phView.initView(user, d, favorite);
        }
    }

    /**
     * Holds the News from the latest news bind. An interview bind leaves it unchanged, and it is
     * null if no news row was ever bound.
     */
    public News getData() {
    	return mNews;
    }

    /**
     * The "_id" of whichever kind was bound last.
     */
    public int getInterviewId() {
        return mId;
    }

    public boolean isIsNews() {
        return mIsNews;
    }

    /**
     * Both menu buttons pass row data through view tags: TAG_ID holds the id, TAG_IS_NEWS the news
     * flag and TAG_SHARE_TEXT the share text. The listener reads them back from the clicked view.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu:
                v.setTag(Const.TAG_ID, mId); // здесь запихнуто id для интервью или новости
                v.setTag(Const.TAG_IS_NEWS, mIsNews);
                v.setTag(Const.TAG_SHARE_TEXT, mShareText);
                
                if(mListener != null) {
                    mListener.setOnMenuClick(v);
                }
            break;
            
            case R.id.menu1:
            	 // This button sits in the news layout, so it takes the id and share link from
            	 // mNews rather than from mId and mShareText.
            	 v.setTag(Const.TAG_ID, mNews.id); // здесь запихнуто id для интервью или новости
                 v.setTag(Const.TAG_IS_NEWS, mIsNews);
                 v.setTag(Const.TAG_SHARE_TEXT, "http://radio.example" + mNews.resource_uri);
                 
                 if(mListener != null) {
                     mListener.setOnMenuClick(v);
                 }
			break;
        }
    }

    public interface OnMenuClickListener {
        void setOnMenuClick(View view);
    }

    /**
     * Rubrics are one "/"-separated string: "a/b" gives two chips, "a" and "b". The tag layout is
     * hidden only when the split yields no parts.
     */
    private void setTags() {
        String[] listTag = mNews.rubrics.split("/");

        if (listTag.length > 0) {
            mTagLayout.setVisibility(View.VISIBLE);
            manageTags(listTag);
        } else {
        	mTagLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Existing TextView chips are refilled by position, new ones are inflated from item_tag when
     * too few exist, and extras are then hidden. For example, with 5 chips and 2 tags, chips 0 and
     * 1 are refilled and chips 2 to 4 are hidden.
     */
    private void manageTags(String[] listTag) {
        for (int i = 0; i < listTag.length; i++) {
            String s = listTag[i];
            TextView tag = null;

            if (i < mTagLayout.getChildCount() && mTagLayout.getChildCount() != 0) {
                tag = (TextView) mTagLayout.getChildAt(i);
                tag.setVisibility(View.VISIBLE);
            } else {
                tag = (TextView) View.inflate(this.getContext(), R.layout.item_tag, null);
                mTagLayout.addView(tag);
            }

            tag.setText(s);
        }
       
        
        if (mTagLayout.getChildCount() > listTag.length) {
        	for (int i = listTag.length; i < mTagLayout.getChildCount(); i++) {
        		mTagLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }
}
