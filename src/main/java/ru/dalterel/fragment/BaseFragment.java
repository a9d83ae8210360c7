/*
 * Common base for the app's fragments: onCreate takes the application settings and the activity's
 * shared spice manager, and onResume takes the action bar and enables the navigation drawer.
 * Subclasses depend on these fields, so they must call the super methods before using them.
 * startFragment, setProgress and share all act through the hosting activity. The sharing text and
 * title are plain holders that other code sets and reads.
 */
package ru.dalterel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.octo.android.robospice.SpiceManager;

import ru.dalterel.activity.BaseActivity;
import ru.dalterel.activity.MainActivity;
import ru.dalterel.system.GMApplication;
import ru.dalterel.system.GMSettings;

public class BaseFragment extends Fragment{
    protected GMSettings mSettings;
    protected GMApplication mApp;
    protected SpiceManager mSpiceManager;
    public ActionBar mActionBar;
    private String mSharingText=null;
    private String mSharingTitle;

    protected void startFragment(Fragment fragment, boolean backStack) {
        ((BaseActivity) getActivity()).startFragment(fragment,backStack);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a GMApplication and a BaseActivity host; the casts throw otherwise.
        mApp=((GMApplication) getActivity().getApplication());
        setHasOptionsMenu(true);
        mSettings =mApp.getSettings();
        mSpiceManager = ((BaseActivity)getActivity()).getRoboSpiceManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until the first onResume, so subclasses check it before use.
        mActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        updateDrawer(true);
    }

    protected void updateDrawer(boolean enabled) {
        // Only a MainActivity host has a drawer; any other host is skipped.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateDrawer(enabled);
        }
    }

    public String getSharingText() {
        return mSharingText;
    }

    protected void setProgress(boolean progress) {
        // Skipped when detached, so network callbacks that arrive late do not touch a missing
        // activity.
        if (getActivity() != null) ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(progress);
    }

    public void setSharingText(String sharingText) {
        mSharingText=sharingText;
    }

    public String getSharingTitle() {
        return mSharingTitle;
    }

    public void setSharingTitle(String share_title) {
        mSharingTitle=share_title;
    }

    public void share(String sharedText) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/html");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        // The chooser lists every app that accepts a text/html send.
        startActivity(Intent.createChooser(sharingIntent,"Share using"));
    }
}
