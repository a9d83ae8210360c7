/*
 * Shows a two-page pager of news and interviews, kept in step with a two-button radio tab bar,
 * plus a sliding banner for breaking pushes. One tab index (0 news, 1 interviews) is shared by the
 * radio group, the pager and the options menu. The radio handler and the page handler each update
 * the other control, then call showMenu so the filter item shows only on the news page. While
 * resumed, a local broadcast fills the banner and starts a request, after which the item's time is
 * read from the content provider. Tapping the banner hides it and opens that item in the reading
 * activity.
 */
package ru.dalterel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalterel.R;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.adapter.InterviewsNewsPagerAdapter;
import ru.dalterel.dao.News;
import ru.dalterel.network.LoadInterviewRequest;
import ru.dalterel.network.LoadNewsRequest;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;

/**
 * Класс, реализующий логику фрагмента в табом, показываюшего список опубликованных интервью и новостей
 *
 */
public class NewsInterviewsFragment extends BaseFragment implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	
	
	/** Ключ для записи в бандл процесса */
	private final static String KEY_CHECKED = "KEY_CHECKED";

	
	/** Продолжительность анимации появления пуша */
	private final static int PUSH_DURATION = 700;
	
	/** Высота пуш элемента */
	private static final int PUSH_HEIGHT = 190;

	/**
	 * Formats the pushed item's date column as 24-hour hours and minutes, for example 14:05.
	 */
	private static final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
	
	/** Идентификатор прошлого состояния таба */
	private int mSelectedTab;
	
	/** Ссылка на адаптер для viewpager */
	private InterviewsNewsPagerAdapter mPagerAdapter;
	
	/** Ссылка на RadioGroup, хранящую состояние текущего таба */
	private RadioGroup mRadioTabMain;
	
	/** Ссылка на RadioButton, отвечающую за таб новостей */
	private RadioButton mTabNews;
	
	/** Ссылка на RadioButton, отвечающую за таб интервью */
	private RadioButton mTabInterviews;
	
	/** Ссылка на ViewPager, в котором находятся страницы категорий */
	private ViewPager mViewPager;
	
	/**
	 * Menu passed to onCreateOptionsMenu; it is null until that call.
	 */
	private Menu mMenu;
	/**
	 * Filter item; it stays null until the menu is created, which is why showMenu checks it.
	 */
	private MenuItem mNewsFilterMenuItem;
	
	/**
	 * Banner container whose height is animated by togglePushView.
	 */
	private RelativeLayout mPushLayout;
	private TextView mPushText;
	private TextView mPushTime;
	private TextView mPushTitle;
	
	/**
	 * Id of the last pushed item, kept as a string. It is passed as a selection argument for news
	 * and parsed to an int for interviews.
	 */
	private String mIdPush;
	/**
	 * Chooses the news or the interview path, both when loading the time and when opening the
	 * item.
	 */
	private boolean mIsPushNews;
	
	/**
	 * Конструктор фрагмента
	 * 
	 * @param selected - таб, который буде отображаться при запуске
	 * @return объект созданного фрагмента
	 */
	public static NewsInterviewsFragment newInstance(boolean selected) {
		NewsInterviewsFragment fragment = new NewsInterviewsFragment();
		Bundle args = new Bundle();
		// True is stored as 1 (interviews) and false as 0 (news), the same values as the pager
		// positions.
		args.putInt(KEY_CHECKED, (selected ? 1 : 0));
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The adapter is made once per instance and survives view recreation. It uses the child
		// fragment manager, so the page fragments belong to this fragment.
		if (mPagerAdapter == null) {
			mPagerAdapter = new InterviewsNewsPagerAdapter(getChildFragmentManager());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_tab, null);
		mPushLayout = (RelativeLayout) view.findViewById(R.id.push_layout);
		mPushText = (TextView) view.findViewById(R.id.push_text);
		mPushTime = (TextView) view.findViewById(R.id.push_time);
		mPushTitle = (TextView) view.findViewById(R.id.push_title);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		
		mRadioTabMain = (RadioGroup) view.findViewById(R.id.tab_main);
		mRadioTabMain.setOnCheckedChangeListener(this);
		mTabNews = (RadioButton) view.findViewById(R.id.tab_news);
		mTabInterviews = (RadioButton) view.findViewById(R.id.tab_interviews);
		
		mPushLayout.setOnClickListener(this);
		
		// Выбранный таб берётся из сохранённого состояния, иначе из аргументов
		if (savedInstanceState != null) {
			mSelectedTab = savedInstanceState.getInt(KEY_CHECKED);
		} else {
			// On first creation the tab comes from the bundle written by newInstance.
			mSelectedTab = getArguments().getInt(KEY_CHECKED);
		}

		// Checking a button fires onCheckedChanged, which moves the pager to the matching page.
		mRadioTabMain.check(mSelectedTab == 0 ? R.id.tab_news : R.id.tab_interviews);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mActionBar.setTitle("");
		showMenu();
		// Registered here and removed in onPause, so banners appear only while the fragment is
		// resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("com.greensight.dalterel.ACTION_BREAKING"));
	}
	
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than the news button maps to page 1.
		mSelectedTab = (checkedId == R.id.tab_news ? 0 : 1);
		// Moving the pager fires onPageSelected, which checks the same button again. RadioGroup
		// ignores a check of the already-checked id, so the two handlers do not loop.
		mViewPager.setCurrentItem(mSelectedTab);
		
		showMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_news) {
			actionNews();
		}
		// The filter action does not consume the event; the result of the superclass is returned.
		return super.onOptionsItemSelected(item);
	}
	
	
	public void actionNews() {
		// Sent with the activity's global sendBroadcast, not through the local manager used for
		// pushes.
		Intent intent = new Intent("BROADCAST_ACTION");
		getActivity().sendBroadcast(intent);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.news, menu);
		super.onCreateOptionsMenu(menu, inflater);
		mMenu = menu;
		// The item is kept so showMenu can toggle it later without a lookup.
		mNewsFilterMenuItem = mMenu.findItem(R.id.action_news);
		showMenu();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The current tab is saved so that onCreateView restores it after recreation.
		outState.putInt(KEY_CHECKED, mSelectedTab);
		super.onSaveInstanceState(outState);
	}
	

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	
	}

	@Override
	public void onPageSelected(int position) {
		// Triggered by a swipe or by setCurrentItem; the position is used as the tab index
		// directly.
		mSelectedTab = position;
		mRadioTabMain.check(mSelectedTab == 0 ? R.id.tab_news : R.id.tab_interviews);
		showMenu();
	}
	
	private void showMenu() {
		if (mNewsFilterMenuItem != null) {
			// Visible only on page 0, the news tab.
			mNewsFilterMenuItem.setVisible(mSelectedTab == 0);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onPause() {
		super.onPause();
		setProgress(false);
		// Must match the registration in onResume.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.push_layout:
				
				// The banner collapses first, then the item is opened.
				togglePushView(false);
				
				if (mIsPushNews) {
					
					// Looks the news row up by id. The reading screen opens only if a row exists,
					// and the cursor is closed either way.
					Cursor cur = getActivity().getContentResolver().query(GMContentProvider.CONTENT_NEWS_URI, null, BaseColumns._ID + "=?", new String[] {mIdPush}, null);
					
					if (cur.moveToFirst()) {
						getActivity().startActivity(ReadingActivity.newDetailNews(getActivity(), new News(cur), false, -1));
						getActivity().overridePendingTransition(R.anim.v2andlib_fadein, R.anim.v2andlib_fadeout);
					}
					
					cur.close();
				} else {
					// Interviews are opened by numeric id with no provider query, so mIdPush must
					// hold an integer string here.
					getActivity().startActivity(ReadingActivity.newDetailInterview(getActivity(), Integer.parseInt(mIdPush)));
					getActivity().overridePendingTransition(R.anim.v2andlib_fadein, R.anim.v2andlib_fadeout);
				}
				break;

			default:
				break;
		}
		
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			actionNewPush(intent);
		}
	};
	
	private void actionNewPush(final Intent intent) {
		// All three extras are read from the same bundle; the id and the flag are kept in fields
		// for the later tap.
		mIdPush = intent.getExtras().getString("EXTRA_DATA_BREAKING_ID");
		mIsPushNews = intent.getExtras().getBoolean("EXTRA_DATA_BREAKING_IS_NEWS");
		String message = intent.getExtras().getString("EXTRA_DATA_BREAKING_MESSAGE");
		
		// The banner opens at once with the message. Its time text is filled only after the
		// request succeeds.
		togglePushView(true);
		mPushText.setText(message);
		
		if (mIsPushNews) {
			
			mPushTitle.setText(R.string.push_news);
			
			// On success the listener reads the news row back from the provider to get its date.
			mSpiceManager.execute(new LoadNewsRequest(mIdPush, getActivity()), new RequestListener<String>() {

				@Override
				public void onRequestFailure(SpiceException spiceException) {
					// On failure the error is only printed, and the time text keeps its previous
					// value.
					spiceException.printStackTrace();
				}

				@Override
				public void onRequestSuccess(String result) {
					
					Cursor cur = getActivity().getContentResolver().query(GMContentProvider.CONTENT_NEWS_URI, null, BaseColumns._ID + "=?", new String[] {mIdPush}, null);
					
					if (cur.moveToFirst()) {
						// The date column is read as a long and treated as epoch milliseconds.
						mPushTime.setText(SDF_TIME.format(new Date(Utils.getLongFromCursor(cur, "date"))));
					}
					
					cur.close();
				}
			});
		} else {
			
			mPushTitle.setText(R.string.push_interview);
			
			mSpiceManager.execute(new LoadInterviewRequest(mIdPush, getActivity()), new RequestListener<String>() {

				@Override
				public void onRequestFailure(SpiceException spiceException) {
					spiceException.printStackTrace();
				}

				@Override
				public void onRequestSuccess(String result) {
					
					// Same lookup as the news path, but against the interviews table.
					Cursor cur = getActivity().getContentResolver().query(GMContentProvider.CONTENT_INTERVIEWS_URI, null, BaseColumns._ID + "=?", new String[] {mIdPush}, null);
					
					if (cur.moveToFirst()) {
						mPushTime.setText(SDF_TIME.format(new Date(Utils.getLongFromCursor(cur, "date"))));
					}
					
					cur.close();
				}
			});
		}
	}

	/**
	 * Animates the banner height between 0 and 190 pixels over 700 ms. Showing at interpolated
	 * time 0.25 gives (int) 47.5 = 47. Hiding at 0.25 gives (int) 142.5 = 142.
	 */
	private void togglePushView(final boolean show) {
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				
				int height = show ? (int) (PUSH_HEIGHT * interpolatedTime) : (int) (PUSH_HEIGHT * (1 - interpolatedTime));
				// Each frame replaces the layout params with new LinearLayout params, so the
				// banner's parent is expected to be a LinearLayout.
				mPushLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
			}
		};
		a.setDuration(PUSH_DURATION);
		mPushLayout.startAnimation(a);
	}
}
