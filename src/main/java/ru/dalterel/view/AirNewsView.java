package ru.dalterel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.dalterel.R;
import ru.dalterel.adapter.AirNewsAdapter;
import ru.dalterel.dao.News;

@SuppressLint("ViewConstructor")
public class AirNewsView extends LinearLayout implements OnTouchListener {


	private final ViewPager mPager;
	private final AirNewsAdapter mAdapterNews;
	private Timer swipeTimer;
	private boolean isPagerTouch = false;
	/** How often, in ms, the carousel turns a page by itself. */
	private static final long PAGE_PERIOD = 5000;


	public AirNewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_news_in_air, this);
		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapterNews = new AirNewsAdapter(context);
		mPager.setAdapter(mAdapterNews);
		mPager.setOnTouchListener(this);
		CirclePageIndicator pagerIndicator = (CirclePageIndicator) findViewById(R.id.inficator);
		pagerIndicator.setViewPager(mPager);
		mPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_margin));
		mPager.setClipToPadding(false);
	}

	public void setListener(AirNewsAdapter.AirNewsClickListener listener){
		mAdapterNews.setListener(listener);
	}

	/**
	 * Cancel plus purge drops any pending tasks. The field is cleared, so the next setNews, as on
	 * resume, or a touch release starts a new timer.
	 */
	public void stop(){
		if(swipeTimer != null) {
			swipeTimer.cancel();
			swipeTimer.purge();
			swipeTimer = null;
		}
	}

	public void setNews(List<News> data){
		// A limit equal to the item count keeps every page built, so the circular swipe never
		// waits for a page to inflate. data must not be null.
		mPager.setOffscreenPageLimit(data.size());
		mAdapterNews.setData(data);
		mAdapterNews.notifyDataSetChanged();
		// A timer is created when none runs: on the first call and after stop. Later data updates
		// reuse the running one.
		if(swipeTimer == null) {
			startChanger();
		}
	}

	/**
	 * Cancels any previous timer first, so at most one timer is live at a time.
	 */
	private void startChanger(){
		stop();
		swipeTimer = new Timer();
		swipeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				post(mUpdatePage);
			}
		}, PAGE_PERIOD, PAGE_PERIOD);
	}


	/**
	 * Only tracks whether a finger is on the pager. Returning false leaves the actual scrolling to
	 * the ViewPager. Releasing or cancelling a touch restarts the timer.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.pager) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isPagerTouch = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					isPagerTouch = false;
					startChanger();
					break;
				case MotionEvent.ACTION_MOVE:
					isPagerTouch = true;
					break;
				default:
					break;
			}
		}
		return false;
	}

	// Advances the pager to the next page, wrapping around, unless the user is touching it
	private final Runnable mUpdatePage = new Runnable() {
		@Override
		public void run() {
			if (isPagerTouch) return;
			int item = mPager.getCurrentItem();
			item++;
			// Wraps after the last page. With 3 pages, item 2 goes to 0.
			if(item >= mPager.getAdapter().getCount())
				item = 0;
			mPager.setCurrentItem(item,true);
		}
	};

}
