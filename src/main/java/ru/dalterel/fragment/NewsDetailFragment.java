/*
 * Shows one news item passed in the fragment arguments: its title, HTML content, optional preview
 * image and publish date and time. Creating the view marks the item read in the provider. A
 * favorite button toggles is_favorite there, and a share button sends text built from the item's
 * URI and announce. A horizontal fling queries the neighbouring item by date and replaces this
 * fragment with a new instance. That query runs as raw SQL within a rubric when a tag id is set,
 * and through the provider otherwise.
 */
package ru.dalterel.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalterel.R;
import ru.dalterel.dao.News;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.SVSQLHelper;
import ru.dalterel.system.Utils;

public class NewsDetailFragment extends  BaseFragment implements View.OnClickListener {
       
    public static final String EXTRA_NEWS = "EXTRA_NEWS";
    public static final String EXTRA_IS_FAVORITE = "EXTRA_IS_FAVORITE";
    public static final String EXTRA_ID_TAG = "EXTRA_ID_TAG";
    private TextView mTime; 
    private TextView mDate;
    /**
     * Day and full month name in the default locale, lowercased when shown; SDF_TIME gives a
     * 24-hour time such as 14:05.
     */
    private static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("d MMMM");
    private static final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    private News mNews;
    private boolean mIsFavorite;
    private Button mFavorite;
    private int mIdTag;
    private TextView mTvContent;

    public static NewsDetailFragment newInstance(News news, int idTag, boolean isFavorite) {
        NewsDetailFragment f = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_NEWS, news);
        args.putBoolean(EXTRA_IS_FAVORITE, isFavorite);
        args.putInt(EXTRA_ID_TAG, idTag);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onResume() {
        super.onResume(); 
        mActionBar.setTitle(R.string.news);
    }
    
    private void parseDate(Date date) {
      // An item published today shows the today string instead of a day and month.
      if (DateUtils.isToday(date.getTime())) mDate.setText(R.string.today);
      else mDate.setText(SDF_DATE.format(date).toLowerCase()); 
      mTime.setText(SDF_TIME.format(date).toLowerCase());      
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Arguments must come from newInstance; a missing news object fails at the title line
        // below.
        mNews = (News) getArguments().getSerializable(EXTRA_NEWS);
        mIsFavorite  = getArguments().getBoolean(EXTRA_IS_FAVORITE);
        mIdTag = getArguments().getInt(EXTRA_ID_TAG);
        View view = inflater.inflate(R.layout.fragment_news_detail, null);   
        mTime = (TextView) view.findViewById(R.id.tvTime);
        mDate = (TextView) view.findViewById(R.id.tvDate);
        
        TextView title = (TextView) view.findViewById(R.id.nd_title);
        title.setText(mNews.title);
        
        mTvContent = (TextView) view.findViewById(R.id.nd_content_text);
        mTvContent.setText(Html.fromHtml(mNews.content));            
        setSharingText("http://radio.example" + mNews.resource_uri + "  \n " + Html.fromHtml(mNews.announce));
        setSharingTitle(mNews.title);
        mFavorite =(Button) view.findViewById(R.id.nd_favorite);
        
        Utils.setOnClick(view, this, R.id.shared, R.id.nd_favorite);
        setFavorite();

        // The image view is filled only for a non-null, non-empty preview URL and is hidden
        // otherwise.
        if ((mNews.preview!=null) && (!mNews.preview.equals(""))) {
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            UrlImageViewHelper.setUrlDrawable(imageView, mNews.preview);
        } else view.findViewById(R.id.imageView).setVisibility(View.GONE);
        
        
        
        parseDate(mNews.published_at);  
        // Runs each time the view is created, so opening a news item or swiping to it marks it
        // read.
        ContentValues values = new ContentValues();       
        values.put("is_read", true);
        getActivity().getContentResolver().update(GMContentProvider.CONTENT_NEWS_URI, values,  "_id=?", new String[]{String.valueOf(mNews.id)} );

        // A horizontal swipe turns to the neighbouring news.
        final GestureDetector swipe = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only flings that are mostly horizontal count: velocityX -1200 with velocityY 300
                // opens the older item, while mostly vertical flings return false and are not
                // consumed.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                showNeighbour(velocityX < 0);
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Passes every touch to the detector and consumes it only when the detector
                // reports it handled.
                return swipe.onTouchEvent(event);
            }
        });
        return view;
    }

    /**
     * A swipe to the left opens the next older news, to the right the next newer one, within the
     * rubric when the detail was opened from one. Where there is none the page stays.
     */
    private void showNeighbour(boolean older) {
        // Older uses "<?" with descending order, so the first row is the closest earlier date;
        // newer uses ">?" ascending for the closest later one.
        String select = older ? "<?" : ">?";
        String sort = older ? " DESC" : " ASC";
        // A tag id of zero or more keeps the search inside that rubric; a negative id searches all
        // news by the current publish time in milliseconds.
        newFragment(mIdTag >= 0 ? getCursorQuery(select, sort)
                : getCursor(select, new String[]{String.valueOf(mNews.published_at.getTime())}, sort), older);
    }
    
    // News of the same rubric, filtered and sorted relative to the current news date
    private Cursor getCursorQuery(String select, String sort) {
       // News.RAW_QUERY gets the comparison and sort order through String.format, and the bound
       // arguments are the tag id first and then the current publish time.
       return new SVSQLHelper(getActivity()).getWritableDatabase()
                .rawQuery(String.format(News.RAW_QUERY, select, sort),
          new String[] {String.valueOf(mIdTag), String.valueOf(mNews.published_at.getTime())});          
    }
    
    private Cursor getCursor(String select, String[] data, String sort) {
       return  getActivity().getContentResolver()
                .query(GMContentProvider.CONTENT_NEWS_URI, null, "date"+select,  data, "date"+sort);
    }
    
    /**
     * A null or empty cursor leaves the current page as it is; otherwise only the first row is
     * read and the cursor is closed.
     */
    private void newFragment(Cursor cursor, boolean left) {
        if (cursor!=null) {
                if (cursor.moveToFirst())  {
                    News news = new News(cursor);
                    // The tag id and the original favorite argument are passed on unchanged to the
                    // neighbour.
                    startFragment(NewsDetailFragment.newInstance(news, mIdTag, mIsFavorite), left);
                }
                cursor.close();
        } 
    }

    
    @Override
    public void startFragment(Fragment fragment, boolean animationLeft) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // For an older item the new page slides in from the right and the current one leaves to
        // the left; the pop animations run the reverse way.
        if (animationLeft)  ft.setCustomAnimations(R.anim.slidein_right, R.anim.slideout_left, R.anim.slidein_left, R.anim.slideout_right);
        else                ft.setCustomAnimations(R.anim.slidein_left, R.anim.slideout_right, R.anim.slidein_right, R.anim.slideout_left);
        ft.replace(R.id.container, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    protected void favoriteAction() {
        // Same order as in the list: the toast is chosen from the old flag, the flag flips, then
        // the row is updated and the star redrawn.
        Toast.makeText(getActivity(), mNews.is_favorite ? R.string.remove_favorite : R.string.add_favorite, Toast.LENGTH_SHORT).show();
        mNews.is_favorite = !mNews.is_favorite;
        ContentValues values = new ContentValues();                        
        values.put("is_favorite", mNews.is_favorite);
        getActivity().getContentResolver().update(GMContentProvider.CONTENT_NEWS_URI, values,  "_id=?", new String[]{String.valueOf(mNews.id)} );
        setFavorite();
    }

    private void setFavorite() {
        // Red star when the item is a favorite, gray otherwise.
        mFavorite.setBackgroundResource(mNews.is_favorite ? R.drawable.star_red : R.drawable.star_gray);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.shared:
            // Uses the sharing text set in onCreateView.
            share(getSharingText());
            break;

        case R.id.nd_favorite:
            favoriteAction();
            break;

        default:
            break;
        }
        
    }

}
