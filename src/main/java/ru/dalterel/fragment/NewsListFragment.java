/*
 * Shows cached news rows in a list, either all news or one rubric, and pages through them by
 * pairing network fetches with a cursor loader over the content provider. Each LoadNewsRequest
 * result comes back as an offset that sets loadedOffset and visibleItemsFromCache, and restarting
 * LOADER_NEWS then rebuilds the cursor with that row limit. dropScrollPosition carries a scroll
 * request from the request callbacks or a rubric choice to onLoadFinished, which applies it after
 * the adapter refreshes. A rubric popup fed by LOADER_RUBRICS picks the filter, a broadcast
 * toggles the animated header, and an item menu shares a row or flips its favorite flag.
 */
package ru.dalterel.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.dalterel.R;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.adapter.NewsAdapter;
import ru.dalterel.dao.News;
import ru.dalterel.dao.Rubric;
import ru.dalterel.network.LoadNewsRequest;
import ru.dalterel.network.LoadRubricsRequest;
import ru.dalterel.popup.InterviewPopup;
import ru.dalterel.popup.NewsPopup;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;
import ru.dalterel.view.NewsItemView;

/**
 * Paged news list backed by a local content provider. The network requests fill the cache, and a
 * cursor loader shows as many cached rows as visibleItemsFromCache allows.
 */
public class NewsListFragment extends BaseFragment implements RequestListener<String>,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, View.OnClickListener,
		InterviewPopup.OnSetDialogChoiceListener, NewsPopup.OnSetChoiceNewsListener,
		NewsItemView.OnNewsMenuClickListener {

	/**
	 * Action the receiver registered in onResume listens for; each such broadcast toggles the
	 * header.
	 */
	public static final String BROADCAST_ACTION = "BROADCAST_ACTION";

	/**
	 * Bundle key holding the chosen rubric id as a string; onCreateLoader passes it as the only
	 * selection argument of the rubric query.
	 */
	private static final String KEY_ID = "KEY_ID";

	/**
	 * Length in milliseconds of the header show and hide animation.
	 */
	private static final long PUSH_DURATION = 300;

	public static final int LOADER_NEWS = 0;

	public static final int LOADER_RUBRICS = 1;

	public static NewsListFragment newInstance() {
		return new NewsListFragment();
	}

	/**
	 * Page size: the starting row limit of the cache cursor, and the step used to find the first
	 * row of the newest page.
	 */
	private static final int REQUEST_LIMIT = 20;

	/**
	 * Scroll action applied once after the next news load: none, jump to the top, or jump to the
	 * start of the last page.
	 */
	public enum ListSelectionState {
		NONE, TO_START, BEFORE_LAST_PACK
	}

	private NewsAdapter mAdapter;

	private RelativeLayout mHeader;

	private Bundle mBundle;

	/**
	 * Current animated header height in pixels; actionNews treats 0 or mFilterHeight as "not
	 * animating".
	 */
	private int mHeight;

	private int mFilterHeight;

	private ListView mListView;

	private TextView mHeaderText;

	private List<Rubric> mRubricList;

	/**
	 * Chosen rubric id, or -1 for all news; it also goes to the reading screen.
	 */
	private int mIdTag = -1;

	private InterviewPopup mDialog;

	private NewsPopup mPopup;

	/**
	 * This and the next two fields describe the row picked through its item menu, kept for the
	 * share and favorite actions of the popup dialog.
	 */
	private String mShareTextSelect;

	private int mIdSelect;

	private boolean mIsFavoriteSelect;

	/**
	 * Chosen rubric, sent with each news request; null asks for news of every rubric.
	 */
	private Rubric tag = null;

	/**
	 * Row count the list should show after the last successful request: page size plus the offset
	 * the server returned.
	 */
	private int loadedOffset;

	/**
	 * Row limit put into the cache query; 0 means no limit.
	 */
	private int visibleItemsFromCache = REQUEST_LIMIT;

	private int limitOfLoadedItems = REQUEST_LIMIT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new NewsAdapter(getActivity(), this);
		mDialog = new InterviewPopup(getActivity(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_news, null);
		// The header's full height equals the action bar height; togglePushView animates between 0
		// and this.
		mFilterHeight = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height);
		mListView = (ListView) v.findViewById(R.id.lvNews);
		mHeader = (RelativeLayout) v.findViewById(R.id.llHeader);
		mHeader.setOnClickListener(this);
		mHeaderText = (TextView) mHeader.findViewById(R.id.header_text);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
		mPopup = new NewsPopup(getActivity(), null, this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Checked only when the scroll state changes, so reaching the last row and
				// stopping there asks for the next page.
				int lastVisible = view.getLastVisiblePosition();

				// load the next page when the end of the list is reached
				if (lastVisible == mAdapter.getCount() - 1
						&& !mSettings.getNewsUrl().equals("http://radio.example/api/v1/news/") && !isScrollUpdate) {
					// Set before the request so further scroll stops do not queue the same page
					// twice; both request callbacks clear it.
					isScrollUpdate = true;
					
					mSpiceManager.execute(
							new LoadNewsRequest(getActivity(), loadedOffset, 
									tag != null ? Arrays.asList(tag) : null, 
											null), NewsListFragment.this);
					setProgress(true);
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// initLoader reuses loaders that already exist after a pause, so the current cursor and
		// limit stay in place.
		getLoaderManager().initLoader(LOADER_NEWS, null, this);
		getLoaderManager().initLoader(LOADER_RUBRICS, null, this);

		initNewsLine();

		mSpiceManager.execute(new LoadRubricsRequest(getActivity()), null);
		// Paired with unregisterReceiver in onPause.
		getActivity().registerReceiver(mReceiver, new IntentFilter(BROADCAST_ACTION));

	}

	private void initNewsLine() {
		// Resets paging to the first page; onRequestSuccess later replaces both values.
		visibleItemsFromCache = REQUEST_LIMIT;
		loadedOffset = 0;
		Cursor cursor = null;

		List<String> selectionArgs = new ArrayList<String>();
		String selection = null;

		// With a rubric chosen, the rubric URI gets the id as its sole argument and no selection;
		// otherwise only rows with urgent = 0 are read.
		if (mIdTag >= 0) {
			selection = null;
			selectionArgs.add(mIdTag + "");
			cursor = getActivity().getContentResolver().query(GMContentProvider.CONTENT_NEWS_BY_RUBRICS_URI,
					null,
					selection, selectionArgs.toArray(new String[selectionArgs.size()]),
					"date DESC");

		} else {
			selection = "urgent=?";
			selectionArgs.add(String.valueOf(0));
			cursor = getActivity().getContentResolver().query(GMContentProvider.CONTENT_NEWS_URI, null,
					selection, selectionArgs.toArray(new String[selectionArgs.size()]),
					"date DESC");

		}
		setProgress(true);

		// request only news newer than the latest cached one
		if (cursor.moveToFirst()) {
			mSpiceManager.execute(
					new LoadNewsRequest(getActivity(), loadedOffset, tag != null ? Arrays.asList(tag) : null, new Date(
							Utils.getLongFromCursor(cursor, "date"))), this);
		} else {
			mSpiceManager.execute(
					new LoadNewsRequest(getActivity(), loadedOffset, tag != null ? Arrays.asList(tag) : null, null),
					this);
		}
		// This cursor only supplies the newest date; the list itself is read by LOADER_NEWS.
		cursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		getActivity().startActivity(
				ReadingActivity.newDetailNews(getActivity(), ((NewsItemView) view).getData(),
						((NewsItemView) view).getData().is_favorite, mIdTag));
		getActivity().overridePendingTransition(R.anim.v2andlib_fadein, R.anim.v2andlib_fadeout);
	}

	private ListSelectionState dropScrollPosition = ListSelectionState.NONE;

	private boolean isScrollUpdate = false;

	@Override
	public void onRequestFailure(SpiceException e) {
		isScrollUpdate = false;
		setProgress(false);
		// Even when the network fails, one more page of cached rows is shown: with 40 rows listed
		// the limit becomes 60.
		visibleItemsFromCache = mAdapter.getCount() + limitOfLoadedItems;
		getLoaderManager().restartLoader(LOADER_NEWS, mBundle, this);
	}

	@Override
	public void onRequestSuccess(String result) {
		isScrollUpdate = false;
		if (getActivity() != null) {
			setProgress(false);
			if (result != null) {
				try {
					// The result is read as a number: "40" gives loadedOffset 60. A null or
					// non-numeric result leaves loadedOffset as it was.
					int newOffset = Integer.parseInt(result);
					loadedOffset = limitOfLoadedItems + newOffset;
				} catch (Throwable e) {
				}
			}

			// If the old limit exceeds the new one, the reloaded list is shorter, so the view is
			// later moved to the start of its last page; a limit of 60 with a new offset of 40
			// picks BEFORE_LAST_PACK.
			if (visibleItemsFromCache > loadedOffset) {
				dropScrollPosition = ListSelectionState.BEFORE_LAST_PACK;
			} else {
				dropScrollPosition = ListSelectionState.NONE;
			}
			visibleItemsFromCache = loadedOffset;
			getLoaderManager().restartLoader(LOADER_NEWS, mBundle, NewsListFragment.this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// The sort order also carries the limit clause: a limit of 20 yields "date DESC LIMIT 20",
		// and a limit of 0 leaves the query unbounded.
		String limit = " DESC ";
		if (visibleItemsFromCache != 0) {
			limit += "LIMIT " + visibleItemsFromCache;
		}

		switch (id) {
		case LOADER_NEWS:
			// A bundle means a rubric is chosen; its KEY_ID value fills the rubric URI's argument.
			loader = args != null ? new CursorLoader(getActivity(), GMContentProvider.CONTENT_NEWS_BY_RUBRICS_URI,
					null, null, new String[] { args.getString(KEY_ID) }, "date"
							+ limit) : new CursorLoader(getActivity(), GMContentProvider.CONTENT_NEWS_URI, null, null,
					null, "date" + limit);
			break;
		case LOADER_RUBRICS:
			loader = new CursorLoader(getActivity(), GMContentProvider.CONTENT_RUBRIC_URI, null, null, null, null);
			break;

		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == LOADER_NEWS) {
			mAdapter.changeCursor(data);

			// Posted to the main looper, so the refresh and any scroll jump run after this
			// callback returns, when the adapter already holds the new cursor.
			Handler h = new Handler();
			h.post(new Runnable() {

				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
					Log.e("LOADED", "inAdapter " + mAdapter.getCount() + " inLoadedFromDb " + visibleItemsFromCache
							+ " LoadedFromNetwork " + loadedOffset + " drScr " + String.valueOf(dropScrollPosition));
					// Only the load that follows a request or rubric change moves the list, since
					// handleListSelection resets the state.
					if (dropScrollPosition != ListSelectionState.NONE) {
						handleListSelection();
					}

				}
			});
		} else {
			mRubricList = new ArrayList<Rubric>();
			// The same cursor comes again when the fragment resumes, so it is rewound before
			// moveToNext visits every rubric.
			data.moveToPosition(-1);
			while (data.moveToNext()) {
				mRubricList.add(new Rubric(data));
			}
			mPopup.setRubricList(mRubricList);
		}
	}

	/**
	 * Moves the list once and resets dropScrollPosition, so later loads keep the user's place.
	 */
	private void handleListSelection() {
		switch (dropScrollPosition) {
		case TO_START:
			dropScrollPosition = ListSelectionState.NONE;
			mListView.setSelection(0);
			break;
		case BEFORE_LAST_PACK:
			dropScrollPosition = ListSelectionState.NONE;
			// Start of the last page: with 60 rows that is 40, and fewer than 20 rows clamp to 0.
			int position = mAdapter.getCount() - limitOfLoadedItems;
			if(position<=0){
				position=0;
			}
			
			mListView.setSelection(position);
			break;
		default:
			dropScrollPosition = ListSelectionState.NONE;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOADER_NEWS) {
			// Drops the adapter's cursor once the loader's data is no longer valid.
			mAdapter.changeCursor(null);
		}
	}

	/**
	 * Animates the header height between 0 and mFilterHeight over PUSH_DURATION; halfway through
	 * showing a 56 px header it is 28 px. At height 0 the header becomes GONE, so it takes no
	 * space.
	 */
	private void togglePushView(final boolean show) {
		Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				mHeight = show ? (int) (mFilterHeight * interpolatedTime) : (int) (mFilterHeight * (1 - interpolatedTime));
				mHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeight));
				if (mHeight == 0) {
					mHeader.setVisibility(View.GONE);
				} else {
					mHeader.setVisibility(View.VISIBLE);
				}
			}

		};
		anim.setDuration(PUSH_DURATION);
		mHeader.startAnimation(anim);
	}

	public void actionNews() {
		// Calls that arrive while the header is mid-animation are ignored.
		if (mHeight == 0 || mHeight == mFilterHeight) {
			if (mHeader.getVisibility() == View.VISIBLE) {
				togglePushView(false);
			} else {
				// Made visible at height 0 first, so the show animation grows from nothing.
				mHeader.setVisibility(View.VISIBLE);
				mHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
				togglePushView(true);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		setProgress(false);
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llHeader:
			mPopup.showAsDropDown(mHeaderText);
			break;
		default:
			break;
		}
	}

	@Override
	public void setDialogChoice(InterviewPopup.InterviewDialogChoice idc) {
		switch (idc) {
		case SHARED:
			share(mShareTextSelect);
			mDialog.dismiss();
			break;
		case IN_FAVORITES:
			favoriteAction();
			mDialog.dismiss();
			break;
		default:
			break;
		}
	}

	protected void favoriteAction() {
		// The toast reflects the state before flipping: a row that was a favorite shows the
		// removal message.
		Toast.makeText(getActivity(), mIsFavoriteSelect ? R.string.remove_favorite : R.string.add_favorite,
				Toast.LENGTH_SHORT).show();
		mIsFavoriteSelect = !mIsFavoriteSelect;
		ContentValues cv = new ContentValues();
		cv.put("is_favorite", mIsFavoriteSelect);

		// The row is matched by its _id; restarting the loader then redraws it with the new flag.
		getActivity().getContentResolver().update(GMContentProvider.CONTENT_NEWS_URI, cv,
				"_id=?", new String[] { String.valueOf(mIdSelect) });

		getLoaderManager().restartLoader(LOADER_NEWS, mBundle, NewsListFragment.this);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			actionNews();

		}
	};

	@Override
	public void setChoiceNews(int pos) {
		// -1 means all news and clears the rubric bundle and filter; any other pos indexes
		// mRubricList, which LOADER_RUBRICS fills.
		if (pos == -1) {
			mHeaderText.setText(R.string.fn_all);
			mBundle = null;
			visibleItemsFromCache = REQUEST_LIMIT;
			loadedOffset = 0;
			getLoaderManager().restartLoader(LOADER_NEWS, mBundle, NewsListFragment.this);

			mIdTag = pos;
			tag = null;
		} else {
			mIdTag = mRubricList.get(pos).getId();
			tag = mRubricList.get(pos);
			mHeaderText.setText(mRubricList.get(pos).getName());
			mBundle = new Bundle();
			mBundle.putString(KEY_ID, String.valueOf(mRubricList.get(pos).getId()));
			visibleItemsFromCache = REQUEST_LIMIT;
			loadedOffset = 0;
			getLoaderManager().restartLoader(LOADER_NEWS, mBundle, NewsListFragment.this);
		}

		// After either choice the next load jumps to the top, and initNewsLine fetches the first
		// page for the new filter.
		dropScrollPosition = ListSelectionState.TO_START;
		initNewsLine();

	}

	@Override
	public void setNewsMenuClick(NewsItemView view) {
		News news = view.getData();

		mIdSelect = news.id;
		mIsFavoriteSelect = news.is_favorite;
		// Share text is the news address followed by the announcement, with HTML markup reduced to
		// plain text.
		mShareTextSelect = "http://radio.example" + news.resource_uri + " \n" + Html.fromHtml(news.announce);

		// Lets the dialog offer the favorite action that matches the row's current flag.
		mDialog.setIsFavorite(mIsFavoriteSelect);
		mDialog.showAsDropDown(view.getAnchor());
	}
}
