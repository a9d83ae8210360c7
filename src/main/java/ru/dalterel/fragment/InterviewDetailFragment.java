/*
 * Shows one interview (title, announce, HTML content, date, guest photos and a favourite star),
 * loaded through a CursorLoader for the id passed to newInstance. onLoadFinished fills every view
 * from the first cursor row, sets the sharing text and title, and lays out the guest photos. The
 * favourite button flips the flag in memory and in the content provider, then redraws the star.
 * The share button shares the text built at load time, so sharing before the load completes uses
 * whatever was set earlier.
 */
package ru.dalterel.fragment;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.dalterel.R;
import ru.dalterel.dao.Interview;
import ru.dalterel.dao.User;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;
import ru.dalterel.view.PhotoViewInDetail;

public class InterviewDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    private static final String EXTRA_INTERVIEW_ID = "EXTRA_INTERVIEW_ID";
    /**
     * Day and month name without a year; onLoadFinished lower-cases the result.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("d MMMM");

    private TextView mTvTitle;
    private TextView mTvAnounce;
    private TextView mTvTextContent;

    private LinearLayout mFotoLayout;
    /**
     * Each row that holds a pair of photos spans the full width and wraps its height.
     */
    LinearLayout.LayoutParams mLinLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Weight 1 on both photos of a row makes them split its width equally.
     */
    LinearLayout.LayoutParams mLinLayoutParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);

    private TextView mInGuests;
    private TextView mDate;

    /**
     * Mirrors the is_favorite column after a load; favoriteAction flips it before writing it back.
     */
    private boolean mIsFavorite;
    private Button mFavorite;
    private int mInterviewId;

    public static InterviewDetailFragment newInstance(int interviewId) {
        InterviewDetailFragment fragment = new InterviewDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_INTERVIEW_ID, interviewId);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interview_detail, null);
        // getInt returns 0 when the argument is missing.
        mInterviewId = getArguments().getInt(EXTRA_INTERVIEW_ID);

        mTvTitle = (TextView) view.findViewById(R.id.id_title);
        mTvAnounce = (TextView) view.findViewById(R.id.id_anounce);

        mDate = (TextView) view.findViewById(R.id.date);
        mInGuests = (TextView) view.findViewById(R.id.in_guests);

        mTvTextContent = (TextView) view.findViewById(R.id.fd_text_content);
        mFotoLayout = (LinearLayout) view.findViewById(R.id.foto_layout);
        mFavorite = (Button) view.findViewById(R.id.btn_favorite);
        Utils.setOnClick(view, this, R.id.shared, R.id.btn_favorite);
        return view;
    }


    private void setFavorite() {
        // Red star when the interview is a favourite, gray otherwise.
        mFavorite.setBackgroundResource(mIsFavorite ? R.drawable.star_red : R.drawable.star_gray);
    }


    @Override
    public void onResume() {
        super.onResume();
        // On later resumes initLoader reuses the loader with id 0 and redelivers its last result
        // instead of starting a new one.
        getLoaderManager().initLoader(0, null, this);
        mActionBar.setTitle(R.string.interview);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the interview by _id; the int id is turned into a string for the selection
        // argument.
        return new CursorLoader(getActivity(), GMContentProvider.CONTENT_INTERVIEW_WITH_USERS_URI, null, "_id = ?",
                new String[] {"" + mInterviewId}, null);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With an empty cursor nothing is updated, and the views keep their layout defaults.
        if (data.moveToFirst()) {
            // The sharing text is resource_uri appended to a fixed base address, then a line
            // break, then the announce with its HTML markup dropped, because the Spanned from
            // Html.fromHtml turns into plain text when concatenated.
            setSharingText("http://radio.example"
                           + Utils.getStringFromCursor(data, "resource_uri") + "  \n "
                           + Html.fromHtml(Utils.getStringFromCursor(data, "announce")));

            setSharingTitle(Utils.getStringFromCursor(data, "announce"));
            mTvTitle.setText(Utils.getStringFromCursor(data, "episode_name"));
            mTvAnounce.setText(Utils.getStringFromCursor(data, "announce"));
            mTvTextContent.setText(Html.fromHtml(Utils.getStringFromCursor(data, "content")));

            // The column is stored as an int, and only 1 counts as favourite.
            mIsFavorite = Utils.getIntFromCursor(data, "is_favorite") == 1;
            // Clears the photos from any earlier delivery so that a reload doesn't duplicate them.
            mFotoLayout.removeAllViews();

            List<User> users = Interview.fromJSON(data);
            Date date = new Date(Utils.getLongFromCursor(data, "date"));
            String dateText;
            // Shows the today string for the current day; any other date becomes day and month,
            // for example "5 march".
            if (DateUtils.isToday(date.getTime())) {
                dateText = getResources().getString(R.string.today);
            } else {
                dateText = SDF.format(date).toLowerCase();
            }
            mDate.setText(dateText);

            // With no guests the guests label is hidden. An even count is laid out as rows of two,
            // with i advanced twice per pass, so 4 users give rows (0,1) and (2,3). An odd count
            // adds each photo straight to mFotoLayout with false instead of true.
            if (users.size() == 0) {
                mInGuests.setVisibility(View.GONE);
            } else if (users.size() % 2 == 0) {
                for (int i = 0; i < users.size(); i++){

                    LinearLayout linLayout = new LinearLayout(getActivity());
                    linLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linLayout.setLayoutParams(mLinLayoutParam);

                    PhotoViewInDetail foto = new PhotoViewInDetail(getActivity(), users.get(i), true);
                    foto.setLayoutParams(mLinLayoutParam2);
                    linLayout.addView(foto);

                    // Second step of i for this pass; the even count keeps users.get(i) within
                    // range.
                    i++;
                    PhotoViewInDetail foto1 = new PhotoViewInDetail(getActivity(), users.get(i), true);
                    foto1.setLayoutParams(mLinLayoutParam2);
                    linLayout.addView(foto1);

                    mFotoLayout.addView(linLayout);
                }
            } else {
                for (User user : users) {
                    mFotoLayout.addView(new PhotoViewInDetail(getActivity(), user, false));
                }
            }

            // The star is drawn only after is_favorite has been read.
            setFavorite();
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    protected void favoriteAction() {
        // The toast message is picked from the state before the toggle: a favourite shows the
        // remove message, then the flag becomes false and false is written.
        Toast.makeText(getActivity(), mIsFavorite ? R.string.remove_favorite : R.string.add_favorite, Toast.LENGTH_SHORT).show();
        mIsFavorite = !mIsFavorite;
        ContentValues values = new ContentValues();
        values.put("is_favorite", mIsFavorite);
        getActivity().getContentResolver().update(GMContentProvider.CONTENT_INTERVIEWS_URI,
                values, "_id=?", new String[] {String.valueOf(mInterviewId)});
        setFavorite();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_favorite:
            favoriteAction();
            break;
        case R.id.shared:
            // Shares the text built in onLoadFinished.
            share(getSharingText());
            break;
        }
    }
}
