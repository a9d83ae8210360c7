/*
 * Lets the user switch news and interview push notifications on or off and pick the audio stream
 * quality, storing each choice in mSettings. Each checkbox change saves its flag and registers or
 * unregisters the stored GCM code, where the first request argument is true for news and false for
 * interviews. Quality is picked in a popup whose callback saves the stream and relabels the text
 * view.
 */
package ru.dalterel.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.dalterel.R;
import ru.dalterel.network.RegisterGCMRequest;
import ru.dalterel.network.UnRegisterGCMRequest;
import ru.dalterel.popup.StreamQualityPopup;
import ru.dalterel.system.Const;

public class SettingsFragment extends BaseFragment implements StreamQualityPopup.OnStreamQualityListener {

	public static Fragment newInstance() {
		return new SettingsFragment();
	}

	private TextView mTvQuality;

	private StreamQualityPopup mStreamQualityPopUp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_settings, null);
		CheckBox cbNews = (CheckBox) view.findViewById(R.id.checkNews);

		cbNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSettings.setIsSettingsNews(isChecked);
				if (isChecked) {
					mSpiceManager.execute(new RegisterGCMRequest(true, mSettings.getGCMCode()), null);
				} else {
					mSpiceManager.execute(new UnRegisterGCMRequest(true, mSettings.getGCMCode()), null);
				}
			}
		});

		CheckBox cbInterviews = (CheckBox) view.findViewById(R.id.checkInterviews);
		cbInterviews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				mSettings.setIsSettingsInterviews(isChecked);
				if (isChecked) {
					mSpiceManager.execute(new RegisterGCMRequest(false, mSettings.getGCMCode()), null);
				} else {
					mSpiceManager.execute(new UnRegisterGCMRequest(false, mSettings.getGCMCode()), null);
				}
			}
		});

		// The listeners are attached before these calls, so restoring a saved true state onto a
		// box that starts unchecked fires its listener and sends a register request again.
		cbNews.setChecked(mSettings.isSettingsNews());
		cbInterviews.setChecked(mSettings.isSettingsInterviews());
		mTvQuality = (TextView) view.findViewById(R.id.set_quality);
		mStreamQualityPopUp = new StreamQualityPopup(getActivity(), this);
		mTvQuality.setText(getQualityName(mSettings.getQuality()));

		mTvQuality.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStreamQualityPopUp.showAtLocation(view, Gravity.CENTER, 0, 0);
			}
		});

		return view;
	}

	// maps a stream URL to its quality label
	private String getQualityName(String quality) {
		// Any value other than the four known streams gives null.
		return Const.AUDIO_STREAM.equals(quality) ? getString(R.string.quality_best) : Const.AUDIO_STREAM_64
				.equals(quality) ? getString(R.string.quality_high) : Const.AUDIO_STREAM_32.equals(quality) ? getString(R.string.quality_middle)
				: Const.AUDIO_STREAM_16.equals(quality) ? getString(R.string.quality_low) : null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resets the action bar title each time this screen returns to the front.
		mActionBar.setTitle(R.string.settings);
	}

	@Override
	public void onSelectStream(String quality) {
		mSettings.setQuality(quality);
		// The label is rebuilt from the stored value, so it shows what mSettings now holds.
		mTvQuality.setText(getQualityName(mSettings.getQuality()));

	}

}
