/*
 * Feeds a ViewPager with one AirNewsItemView per news item and reports a click on a page to a
 * single listener. The list is held by reference, not copied. A page reads its news from its own
 * view at click time, so a listener set after the pages were built is still called.
 */
package ru.dalterel.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.dalterel.dao.News;
import ru.dalterel.view.AirNewsItemView;

/**
 * Pages of the news carousel on the Air screen, one AirNewsItemView a news.
 */
public class AirNewsAdapter extends PagerAdapter {

    public interface AirNewsClickListener {
        void onNewsClick(News news);
    }

    private final Context mContext;
    private List<News> mData = new ArrayList<News>();
    private AirNewsClickListener mListener;

    public AirNewsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Takes the caller's list itself; the pager shows the change only after notifyDataSetChanged.
     */
    public void setData(List<News> data) {
        mData = data;
    }

    public void setListener(AirNewsClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final AirNewsItemView view = new AirNewsItemView(mContext);
        view.setData(mData.get(position));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so clicks before setListener, or after it is set to null,
                // do nothing.
                if (mListener != null) {
                    mListener.onNewsClick(view.getNews());
                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is the match.
        return view == object;
    }

    /**
     * New data rebuilds every page.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
