/*
 * Shows the station's hosts: each resume starts a network request for hosts and a CursorLoader
 * over users flagged as hosts. The loader's cursor feeds HostsAdapter, which fills a two-way grid
 * and, whenever it gets a cursor, puts the first host's photo and name into the portrait area.
 * Tapping a grid item replaces the portrait with that host, and four social-network rows open
 * their links through an ACTION_VIEW intent. The network listener only clears the progress
 * indicator; rows reach the grid through the loader.
 */
package ru.dalterel.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import ru.dalterel.R;
import ru.dalterel.adapter.BaseCursorAdapter;
import ru.dalterel.dao.User;
import ru.dalterel.network.LoadHostsRequest;
import ru.dalterel.system.Const;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.view.HostsItemView;

public class AboutFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        TwoWayAdapterView.OnItemClickListener {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    /**
     * Portrait and name area, written both by HostsAdapter.changeCursor and by onItemClick.
     */
    private ImageView mIvPortrait;
    private TextView mTvDescript;

    private HostsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout parameters set on the layout's root element are
        // not applied.
        View rootView = inflater.inflate(R.layout.fragment_about, null);
        // The adapter starts without a cursor; its changeCursor runs only when the loader
        // delivers, after the portrait views below are assigned.
        mAdapter = new HostsAdapter(getActivity());
        mIvPortrait = (ImageView) rootView.findViewById(R.id.ivPortrait);
        mTvDescript = (TextView) rootView.findViewById(R.id.descr_textview);

        /* Социальные сети */
        rootView.findViewById(R.id.llFB).setOnClickListener(this);
        rootView.findViewById(R.id.llTwit).setOnClickListener(this);
        rootView.findViewById(R.id.llInstag).setOnClickListener(this);
        rootView.findViewById(R.id.llVK).setOnClickListener(this);

        TwoWayGridView gvGallery = (TwoWayGridView) rootView.findViewById(R.id.gvGallery);
        gvGallery.setAdapter(mAdapter);
        gvGallery.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActionBar.setTitle(R.string.about);
        // Runs on every resume, so hosts are requested again each time the screen returns.
        performRequest();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llFB:
                openLink(Const.URL_FACEBOOK);
                break;
            case R.id.llTwit:
                openLink(Const.URL_TWITTER);
                break;
            case R.id.llInstag:
                openLink(Const.URL_INSTAGRAM);
                break;
            case R.id.llVK:
                openLink(Const.URL_VKONTAKTE);
                break;
        }
    }

    private void openLink( String url ) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getActivity().startActivity(browserIntent);
    }

    private void performRequest() {
        LoadHostsRequest request = new LoadHostsRequest(getActivity());
        // With id 0 already started, initLoader keeps the existing loader and redelivers its last
        // cursor instead of querying again. The grid updates when the provider reports a change to
        // the users data, not from the listener below.
        getLoaderManager().initLoader(0, null, this);
        mSpiceManager.execute(request, new RequestListener<Void>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                setProgress(false);
            }

            @Override
            public void onRequestSuccess(Void aVoid) {
                setProgress(false);
            }

        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects rows whose is_host equals 1; rows with the flag absent (NULL) or 0 do not match,
        // so only users stored with isHost true appear.
        return new CursorLoader(
                getActivity(),
                GMContentProvider.CONTENT_USERS_URI,
                null,
                User.COLUMN_IS_HOST + "=?",
                new String[]{
                        String.valueOf(1)
                },
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
        // Every grid item comes from HostsAdapter.createView, so the cast holds for any position.
        HostsItemView iv = (HostsItemView) view;
        User u = iv.getData();
        UrlImageViewHelper.setUrlDrawable(mIvPortrait, u.getPhoto());
        mTvDescript.setText(u.getFirstName() + " " + u.getLastName());
    }

    /**
     * Non-static inner class so that changeCursor can write the fragment's portrait views.
     */
    private class HostsAdapter extends BaseCursorAdapter<HostsItemView> {

        public HostsAdapter(Context context) {
            super(context, null, true);
        }

        @Override
        protected HostsItemView createView(Context context) {
            return new HostsItemView(context);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // super runs first so the adapter holds the new cursor before the first row is read.
            // On an empty cursor moveToFirst returns false and the portrait keeps whatever it
            // showed before.
            super.changeCursor(cursor);
            // Set portrait to first picture.
            if (cursor.moveToFirst()) {
                User u = User.fromCursor(cursor);
                // The placeholder is shown until the photo loads, unlike onItemClick, which passes
                // none.
                UrlImageViewHelper.setUrlDrawable(mIvPortrait, u.getPhoto(), R.drawable.img_placeholder_avatar);
                mTvDescript.setText(u.getFirstName() + " " + u.getLastName());
            }
        }

    }

}
