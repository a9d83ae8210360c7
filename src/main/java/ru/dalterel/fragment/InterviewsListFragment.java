/*
 * Shows stored interviews in a list fed by a CursorLoader over the interviews-with-users provider
 * URI, newest first, and pulls new pages from the network through the spice manager. onResume
 * starts a request keyed to the date of the newest non-urgent stored row, and each successful
 * request that returns a URL chains another request for it. Each success restarts the loader so
 * the list re-reads the provider. Reaching the last row starts one more load, guarded by
 * isScrollUpdate. Tapping a row opens the reading screen, and the item's own click opens a popup
 * whose favorite and share actions use the selection stored in setOnInterviewClick.
 */
package ru.dalterel.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import ru.dalterel.R;
import ru.dalterel.activity.ReadingActivity;
import ru.dalterel.adapter.InterviewsAdapter;
import ru.dalterel.dao.Interview;
import ru.dalterel.network.LoadInterviewRequest;
import ru.dalterel.popup.InterviewPopup;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;
import ru.dalterel.view.InterviewItemView;

public class InterviewsListFragment extends BaseFragment implements RequestListener<String> , LoaderManager.LoaderCallbacks<Cursor> , AdapterView.OnItemClickListener, InterviewPopup.OnSetDialogChoiceListener, InterviewItemView.OnInterviewClickListener {
       
    private InterviewsAdapter mAdapter;
    /**
     * Page size passed to the date-based request in onResume.
     */
    private static final int REQUEST_LIMIT = 20;
    /**
     * True while a scroll-started load is pending. It is cleared on both success and failure, so
     * further scroll events cannot queue a second request in the meantime.
     */
    private boolean isScrollUpdate = false;
    
    private static final String EXTRA_POSITION = "EXTRA_POSITION";
    /**
     * Row last tapped. onResume restores it with setSelection, so coming back from the reading
     * screen keeps the list at that row.
     */
    private int mPosition;   
    private ListView mListView;
    private InterviewPopup mDialog;
    /**
     * Id, favorite flag and share text of the interview whose popup is open; setDialogChoice acts
     * on these.
     */
    private int mIdSelect;
    private boolean mIsFavoriteSelect;
    private String mShareTextSelect;

    public static InterviewsListFragment newInstance() {
        return new InterviewsListFragment();
    }    
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new InterviewsAdapter(getActivity(), this);
        mDialog = new InterviewPopup(getActivity(), this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setId(R.id.lvInterviews);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mListView.setSelector(R.drawable.list_elector);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            // Loads the next page once the last item is visible
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                 // Fires only when the last adapter index is visible, the configured news URL
                 // differs from the fixed endpoint and no scroll load is pending; for example,
                 // with 20 rows the last visible position must be 19.
                 if ((view.getLastVisiblePosition() == mAdapter.getCount() - 1) && ( mSettings.getNewsUrl().equals("http://radio.example/api/v1/interviews/")==false) && (isScrollUpdate == false)) {
                      Log.e("REDRAW", "OVERSCROLL");
                      isScrollUpdate = true;
                      mSpiceManager.execute(new LoadInterviewRequest(getActivity()), InterviewsListFragment.this);  
                      setProgress(true);
                  }                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                
            }
        });
        return mListView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().initLoader(0, null, this);           
        // Rows with urgent=0 sorted by date descending, so the first row carries the newest stored
        // date.
        Cursor cursor = getActivity().getContentResolver().query(GMContentProvider.CONTENT_INTERVIEW_WITH_USERS_URI, null, "urgent=?",  new String[]{String.valueOf(0)}, "date DESC"); 
              
        if (cursor.moveToFirst()) {
           // With stored rows, the request starts from that newest date and asks for up to
           // REQUEST_LIMIT items; with an empty table the boolean constructor is used instead.
           mSpiceManager.execute(new LoadInterviewRequest(getActivity(), new Date(Utils.getLongFromCursor(cursor, "date")), REQUEST_LIMIT), this); 
        } else mSpiceManager.execute(new LoadInterviewRequest(getActivity(), true), this);
        cursor.close();              
        setProgress(true);
        // Restarted rather than only initialised, so the adapter gets a fresh cursor on every
        // resume.
        getLoaderManager().restartLoader(0, null, this);  
        mListView.setSelection(mPosition);
    }
    
    @Override
    public void onPause() {
        setProgress(false);
        super.onPause();
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {
        mPosition = position;
        // The view is cast to InterviewItemView, so every adapter row must be of that type.
        getActivity().startActivity(ReadingActivity.newDetailInterview(getActivity(), ((InterviewItemView) view).getInterviewId()));
        getActivity().overridePendingTransition(R.anim.v2andlib_fadein, R.anim.v2andlib_fadeout);
    }
    
    @Override
    public void onRequestFailure(SpiceException e) {
        StringWriter sw = new StringWriter();
        // Renders the whole stack trace into one string so it is logged as a single entry.
        e.printStackTrace(new PrintWriter(sw));
        Log.e("REDRAW", "ON_FAILURE " + sw.toString());
        try {
            sw.close(); 
        } catch (IOException e1) {
            e1.printStackTrace();
        }; 
        isScrollUpdate = false;
        setProgress(false);

    }

    @Override
    public void onRequestSuccess(String url) {
       Log.e("REDRAW", "ON_REQUEST");
       isScrollUpdate = false; 
       // After detach getActivity() is null, and then neither a chained request nor a loader
       // restart is made.
       if (getActivity() != null) {
             // A non-null result is the next URL to load, so progress stays on until a request
             // finally returns null.
             if (url!=null) mSpiceManager.execute(new LoadInterviewRequest(getActivity(), url), this);
             else setProgress(false);
             getLoaderManager().restartLoader(0, null, this);
       }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
          return new CursorLoader(getActivity(),
                        GMContentProvider.CONTENT_INTERVIEW_WITH_USERS_URI, null, null, null,  
                        "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.e("REDRAW", "ChangeCursor");
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { 
        Log.e("REDRAW", "RESET_LOADER");
        // Passes null so the adapter no longer holds the reset loader's cursor.
        mAdapter.changeCursor(null);
    }

    @Override
    public void setDialogChoice(InterviewPopup.InterviewDialogChoice idc) {
        // Any other choice leaves the popup open.
        switch (idc) {
        case IN_FAVORITES:
            favoriteAction();
            mDialog.dismiss();
            break;
        case SHARED:
            share(mShareTextSelect);
            mDialog.dismiss();
            break;
        default:
            break;
        
        }
        
    }
    
    protected void favoriteAction() {
        // The toast is picked before the flag flips, so a favorite item shows remove_favorite and
        // is then stored with is_favorite false.
        Toast.makeText(getActivity(), mIsFavoriteSelect ? R.string.remove_favorite : R.string.add_favorite, Toast.LENGTH_SHORT).show();
        mIsFavoriteSelect = !mIsFavoriteSelect;
        ContentValues values = new ContentValues();                        
        values.put("is_favorite", mIsFavoriteSelect);
        getActivity().getContentResolver().update(GMContentProvider.CONTENT_INTERVIEWS_URI, values,  "_id=?", new String[]{String.valueOf(mIdSelect)} );
        // Restarting the loader lets the list show the new flag.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void setOnInterviewClick(InterviewItemView v) {
        Interview interview  = v.getData();
        mIdSelect = interview.getId();
        mIsFavoriteSelect = interview.isFavorite();
        // The site prefix plus the resource URI, a line break, then the announce turned from HTML
        // into plain text.
        mShareTextSelect = "http://radio.example" + interview.getResourceUri() + " \n " + Html.fromHtml(interview.getAnnounce());
        mDialog.setIsFavorite(mIsFavoriteSelect);
        mDialog.showAsDropDown(v.getAnchor());
    }

}
