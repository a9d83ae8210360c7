/*
 * Caches this app's settings from the default SharedPreferences: the news, interviews, users and
 * broadcasts API addresses, two boolean flags, a timestamp for the GCM error dialog and the stream
 * quality. The constructor loads the stored values into fields once, and the URL and flag getters
 * return those cached fields. The matching setters update both the field and the preference.
 * Stream quality is the exception: getQuality rereads the preference on every call. The GCM code
 * is not stored here but fetched from GoogleCloudMessagingManager each time.
 */
package ru.dalterel.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class GMSettings {

	private static final String KEY_NEWS_URL 	=	"KEY_NEWS_URL";
	private static final String KEY_INTERVIEWS_URL 	=	"KEY_INTERVIEWS_URL";
	private static final String KEY_USERS_URL 	=	"KEY_USERS_URL";
	private static final String KEY_BROADCASTS_URL =	"KEY_BROADCASTS_URL";
	private static final String KEY_SHOW_DIALOG_GCM = "KEY_SHOW_DIALOG_GCM";
	private static final String KEY_SETTINGS_NEWS =	"KEY_SETTINGS_NEWS";
	private static final String KEY_SETTINGS_INTERVIEWS =	"KEY_SETTINGS_INTERVIEWS";
	/**
	 * Public so other code can use the same key. Because getQuality rereads it, a write to this
	 * key from outside this class is seen on the next call.
	 */
	public static final String KEY_STREAM_QUALITY = "key_stream_quality";

	private String mNewsUrl;
	private String mInterviewsUrl;
	private String mBroadcastsUrl;
	/**
	 * Stays 0 until a nonzero timestamp has been stored or set.
	 */
	private long mLastShowGCMErrorDialog;
	private boolean mIsSettingsNews;
	private boolean mIsSettingsInterviews;
	private String mStreamQuality;
	private String mGCMCode;
	private String mUsersUrl;

	private SharedPreferences mSettings;
	private final Context mContext;

	public GMSettings(Context context) {
		mContext = context;
		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		loadSettings();
	}

	/**
	 * Each key falls back to its default when absent. Protected, so a subclass can override it,
	 * but the constructor calls it before any subclass fields are set.
	 */
	protected void loadSettings(){
		// The contains check means a later reload with no stored value keeps the current in-memory
		// timestamp instead of resetting it to 0.
		if (mSettings.contains(KEY_SHOW_DIALOG_GCM))
			mLastShowGCMErrorDialog = mSettings.getLong(KEY_SHOW_DIALOG_GCM, 0);

		mNewsUrl = mSettings.getString(KEY_NEWS_URL, "http://station.example/api/v1/news/");
		mInterviewsUrl = mSettings.getString(KEY_INTERVIEWS_URL, "http://station.example/api/v1/interviews/");
		mUsersUrl = mSettings.getString(KEY_USERS_URL, "http://station.example/api/v1/users/");
		mIsSettingsInterviews = mSettings.getBoolean(KEY_SETTINGS_INTERVIEWS, false);
		mIsSettingsNews = mSettings.getBoolean(KEY_SETTINGS_NEWS, false);

		mBroadcastsUrl = mSettings.getString(KEY_BROADCASTS_URL, "http://station.example/api/v1/broadcast_episodes/");
	}

	public void setLastShowGCMErrorDialog(long lastShowGCMErrorDialog) {
		mLastShowGCMErrorDialog = lastShowGCMErrorDialog;
		// Zero is kept only in memory. The stored value is not cleared, so after a restart the
		// last nonzero timestamp comes back.
		if (lastShowGCMErrorDialog != 0) {
			Editor editor = mSettings.edit();
			editor.putLong(KEY_SHOW_DIALOG_GCM, mLastShowGCMErrorDialog);
			// commit writes synchronously. setUsersUrl and the flag setters use apply, which
			// returns before the disk write finishes.
			editor.commit();
		}
	}

	public long getLastShowGCMErrorDialog() {
		return mLastShowGCMErrorDialog;
	}

	public boolean isGcmActivate(){
        return Const.GCM_ACTIVATE;
	}

	public String getInterviewsUrl() {
		return mInterviewsUrl;
	}

	public void setInterviewsUrl(String interviewsUrl) {
		// A null or empty URL is ignored, leaving both the field and the stored value unchanged.
		if (interviewsUrl == null || interviewsUrl.equals("")) {
			return;
		}

		final Editor editor = mSettings.edit();
		editor.putString(KEY_INTERVIEWS_URL, interviewsUrl);
		editor.commit();
		mInterviewsUrl = interviewsUrl;

	}

	public String getNewsUrl() {
		return mNewsUrl;
	}

	public String getBroadcastsUrl() {
		return mBroadcastsUrl;
	}

	public void setNewsUrl(String newsUrl) {
		if (newsUrl == null || newsUrl.equals("")) {
			return;
		}
		final Editor editor = mSettings.edit();
		editor.putString(KEY_NEWS_URL, newsUrl);
		editor.commit();
		mNewsUrl = newsUrl;
	}

	public void setBroadcastsUrl(String broadcastsUrl) {
		if (broadcastsUrl == null || "".equals(broadcastsUrl)) {
			return;
		}

		final SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(KEY_BROADCASTS_URL, broadcastsUrl);
		editor.commit();
		mBroadcastsUrl = broadcastsUrl;
	}

	public String getQuality() {
		// Reads the preference on each call, defaulting to Const.AUDIO_STREAM, and refreshes the
		// field as a side effect.
		mStreamQuality = mSettings.getString(KEY_STREAM_QUALITY, Const.AUDIO_STREAM);
		return mStreamQuality;
	}

	public void setQuality(String quality) {
		mStreamQuality = quality;
		// Unlike the URL setters there is no null check. In SharedPreferences, putString with null
		// removes the key, so getQuality then returns the default.
		mSettings.edit().putString(KEY_STREAM_QUALITY, quality).commit();
	}

	public String getUsersUrl() {
		return mUsersUrl;
	}

	public void setUsersUrl(String usersUrl) {
		if (usersUrl == null || usersUrl.equals("")) {
			return;
		}
		final Editor editor = mSettings.edit();
		editor.putString(KEY_USERS_URL, usersUrl);
		editor.apply();
		mUsersUrl = usersUrl;
	}

	public boolean isSettingsNews() {
		return mIsSettingsNews;
	}

	public void setIsSettingsNews(boolean isSettingsNews) {
		mIsSettingsNews = isSettingsNews;
		final Editor editor = mSettings.edit();
		editor.putBoolean(KEY_SETTINGS_NEWS, isSettingsNews);
		editor.apply();

	}

	public boolean isSettingsInterviews() {
		return mIsSettingsInterviews;
	}

	public void setIsSettingsInterviews(boolean isSettingsInterviews) {
		mIsSettingsInterviews = isSettingsInterviews;
		final Editor editor = mSettings.edit();
		editor.putBoolean(KEY_SETTINGS_INTERVIEWS, isSettingsInterviews);
		editor.apply();
	}

	/**
	 * Fetched on every call, never cached in a field.
	 */
	public String getGCMCode() {
		return GoogleCloudMessagingManager.getRegistrationId(mContext);
	}
}
