/*
 * Gives every screen of the app a RoboSpice manager tied to its lifetime, a typed handle on the
 * application object and one way to swap fragments. onCreate requests the progress feature, starts
 * the manager with the activity as its context and stores the application. onDestroy stops the
 * manager if it is still started. Subclasses and their fragments reach the manager through
 * getRoboSpiceManager and show screens through startFragment.
 */
package ru.dalterel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import com.octo.android.robospice.SpiceManager;

import ru.dalterel.R;
import ru.dalterel.service.GMSpiceService;
import ru.dalterel.system.GMApplication;

/**
 * Base of the app's activities: a SpiceManager that runs while the activity lives, the
 * application object, and the fragment container R.id.container.
 */
public class BaseActivity extends ActionBarActivity {

    /**
     * One manager per activity instance; requests run through it only between start in onCreate
     * and shouldStop in onDestroy.
     */
    protected SpiceManager mSpiceManager = new SpiceManager(GMSpiceService.class);
    protected GMApplication mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate builds the window.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        mApp = (GMApplication) getApplication();
        mSpiceManager.start(this);
    }

    @Override
    protected void onDestroy() {
        if (mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
        super.onDestroy();
    }

    public SpiceManager getRoboSpiceManager() {
        return mSpiceManager;
    }

    public void startFragment(Fragment fragment, boolean addToBackStack) {
        startFragment(fragment, addToBackStack, false);
    }

    /**
     * Replaces the content of R.id.container, tagging the fragment with its class's simple name.
     */
    public void startFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.v2andlib_fadein, R.anim.v2andlib_fadeout);
        }
        // Tagged by simple name, the fragment can be found again with findFragmentByTag; two
        // instances of one class share the tag.
        transaction.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
