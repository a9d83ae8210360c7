/*
 * Lists favourite news items and interviews from a loader-backed cursor, opens the matching
 * reading screen on tap, and offers a popup for each row to share it or remove it from favourites.
 * A row's menu click stores that row's id, type and share text in fields, and the later popup
 * choice reads them. Removal clears the is_favorite column through the content resolver and forces
 * a reload. The loader is created in onCreate and force-loaded in every onResume, so the list
 * refreshes whenever the screen returns.
 */
package ru.dalterel.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ru.dalterel.R;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.adapter.FavoriteAdapter;
import ru.dalterel.adapter.FavoriteLoader;
import ru.dalterel.popup.InterviewPopup;
import ru.dalterel.system.Const;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.view.FavoriteItemView;

public class FavoriteFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, FavoriteAdapter.OnMenuClickListenerAdapter,
        InterviewPopup.OnSetDialogChoiceListener {

    private FavoriteAdapter mAdapter;
    /**
     * Kept so that onResume and favoriteAction can force a fresh query after the data changes.
     */
    private Loader mLoader;

    private InterviewPopup mDialog;

    /**
     * Selection state written by setOnMenuClickAdapter and read by setDialogChoice. Only one row
     * is pending at a time, and the last menu click wins.
     */
    private String mShareTextSelect;
    private int mIdSelect;
    private boolean mIsNews;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, null);

        ListView lv = (ListView) view.findViewById(R.id.fav_list);
        // The adapter decides the visibility: the empty view is shown whenever it reports no rows.
        lv.setEmptyView(view.findViewById(R.id.fav_empty));

        mAdapter = new FavoriteAdapter(getActivity(), this);
        lv.setOnItemClickListener(this);
        lv.setAdapter(mAdapter);
        lv.setSelector(R.drawable.list_elector);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loader id 0; initLoader reuses an existing loader with that id instead of creating a
        // second one.
        mLoader = getLoaderManager().initLoader(0, null, this);
        mDialog = new InterviewPopup(getActivity(), this);
        // Every row here is a favourite: the item removes it, and says so.
        mDialog.setIsFavorite(true);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-queries on each return, so favourites changed on other screens show up here.
        mLoader.forceLoad();
        mActionBar.setTitle(R.string.favourite);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tapped row view decides the target: a news item opens its detail from the row's
        // data, and an interview opens by its id. Both use the same fade transition.
        if (((FavoriteItemView) view).isIsNews()) {
            getActivity().startActivity(
                    ReadingActivity.newDetailNews(getActivity(),
                            ((FavoriteItemView) view).getData(), true, -1));
            getActivity().overridePendingTransition(
                    R.anim.v2andlib_fadein, R.anim.v2andlib_fadeout);
        } else {
            getActivity().startActivity(ReadingActivity.newDetailInterview(getActivity(),
                    ((FavoriteItemView) view).getInterviewId()));
            getActivity().overridePendingTransition(
                    R.anim.v2andlib_fadein, R.anim.v2andlib_fadeout);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new FavoriteLoader(getActivity());
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter takes the new cursor, and on reset gets null so that it holds no cursor the
        // loader is releasing.
        mAdapter.changeCursor(data);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    @Override
    public void setOnMenuClickAdapter(View v) {
        // Each row must carry these three tags. A missing id or news tag fails on unboxing. The
        // values are kept until the popup choice arrives.
        mIdSelect = (int) v.getTag(Const.TAG_ID);
        mIsNews = (boolean) v.getTag(Const.TAG_IS_NEWS);
        mShareTextSelect = (String) v.getTag(Const.TAG_SHARE_TEXT);

        mDialog.showAsDropDown(v);
    }

    @Override
    public void setDialogChoice(InterviewPopup.InterviewDialogChoice choice) {
        // Any other choice leaves the popup open.
        switch (choice) {
            case SHARED:
                share(mShareTextSelect);
                mDialog.dismiss();
                break;
            case IN_FAVORITES:
               favoriteAction();
                mDialog.dismiss();
                break;
        }
    }


    /**
     * Writes is_favorite = false to the news or interviews table, chosen by mIsNews, for the
     * stored _id; when no row matches, nothing is updated. The toast appears before the update
     * whatever the result, and the forced reload then drops the row from the list.
     */
    protected void favoriteAction() {
        Toast.makeText(getActivity(), R.string.remove_favorite, Toast.LENGTH_SHORT).show();
        ContentValues values = new ContentValues();
        if (mIsNews) {
            values.put("is_favorite", false);
            getActivity().getContentResolver().update(
                    GMContentProvider.CONTENT_NEWS_URI,
                    values, "_id=?", new String[] {String.valueOf(mIdSelect)});
        } else {
            values.put("is_favorite", false);
            getActivity().getContentResolver().update(
                    GMContentProvider.CONTENT_INTERVIEWS_URI,
                    values, "_id=?", new String[] {String.valueOf(mIdSelect)});
        }
        mLoader.forceLoad();
    }
}
