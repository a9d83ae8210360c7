/*
 * Renders one news item from item_air_news: the publication time, then either a today label or the
 * day and month, then the title.
 */
package ru.dalterel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import ru.dalterel.R;
import ru.dalterel.dao.News;

@SuppressLint("ViewConstructor")
public class AirNewsItemView extends LinearLayout {

	private final TextView mTvTime;
	private final TextView mTvTimeDay;
	private final TextView mTvText;
	private News mNews;

	/**
	 * These SimpleDateFormat instances are static and shared by every item. SimpleDateFormat is
	 * not thread-safe, so they must only be used from the UI thread.
	 */
	private static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat SDF_DATE_DAY = new SimpleDateFormat(" dd MMMM");

	public AirNewsItemView(Context context) {
		super(context);
		inflate(context, R.layout.item_air_news, this);
		mTvTime = (TextView) findViewById(R.id.ani_time);
		mTvTimeDay = (TextView) findViewById(R.id.ani_time_day);
		mTvText = (TextView) findViewById(R.id.ani_text);
	}


	/**
	 * published_at must be non-null. Items published today by the device's clock show " сегодня"
	 * ("today"); other items show the day number and month name, with a leading space so the text
	 * reads after the time.
	 */
	public void setData(News news){
		mNews = news;
		mTvTime.setText(SDF_DATE.format(news.published_at));
		if(DateUtils.isToday(news.published_at.getTime())){
			mTvTimeDay.setText(" сегодня");
		}else{
			mTvTimeDay.setText(SDF_DATE_DAY.format(news.published_at));
		}

		mTvText.setText(news.title);
	}

	@SuppressWarnings("UnusedDeclaration")
	public News getNews() {
		return mNews;
	}
}
