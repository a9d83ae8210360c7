/*
 * Renders one archived broadcast: its name, its start date as two-digit day, month and year, and a
 * guest line that is hidden when there are no guests. getBroadcast returns null until setData has
 * been called.
 */
package ru.dalterel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.dalterel.R;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.dao.User;

@SuppressLint("ViewConstructor")
public class ArchiveItemView extends FrameLayout {

	private static final SimpleDateFormat SDF_DATE = new SimpleDateFormat("dd.MM.yy");
	private final TextView mTvName;
	private final TextView mTvNarrators;
	private final TextView mTvGuests;
	private Broadcast mBroadcast;

	public ArchiveItemView(Context context) {
		super(context);
		inflate(context, R.layout.list_item_archive, this);

		mTvName = (TextView) findViewById(R.id.tvName);
		mTvNarrators = (TextView) findViewById(R.id.tvNarrators);
		mTvGuests = (TextView)findViewById(R.id.in_guests);
	}

	public Broadcast getBroadcast() {
		return mBroadcast;
	}

	public void setData(Broadcast broadcast){
		mBroadcast = broadcast;
		mTvName.setText(mBroadcast.getName());

		// getStartAt is treated as epoch milliseconds.
		mTvNarrators.setText(SDF_DATE.format(new Date(broadcast.getStartAt())));


		List<User> guestsList = broadcast.getGuests();
		String guestsString = getResources().getString(R.string.arch_text_guests) + " ";
		// Builds the label followed by the guest names, adding ", " only between names. For two
		// guests the result is the label, a space, the first name, a comma and space, then the
		// second name.
		for (int i = 0; i < guestsList.size(); i++) {
			guestsString += guestsList.get(i).getFullName();
			if (i + 1 < guestsList.size())
				guestsString += ", ";

		}
		// getGuests must return a non-null list. When it is empty the line is hidden with GONE, so
		// it takes no space in the layout.
		if (!guestsList.isEmpty()) {
			mTvGuests.setVisibility(VISIBLE);
			mTvGuests.setText(guestsString);
		} else {
			mTvGuests.setVisibility(GONE);
		}

	}

}
