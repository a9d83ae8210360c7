/*
 * Hosts the app's top-level sections in a navigation drawer and swaps the content fragment when a
 * drawer item is tapped. On creation it opens the air section, starts a loader that reads today's
 * broadcasts from the content provider, and runs a LoadTodayBroadcastsRequest through the spice
 * manager. The loaded rows are folded into one Broadcast per id and handed to the application
 * object. The selected drawer item is kept in a field, saved across recreation and reapplied to
 * the menu on every resume.
 */
package ru.dalterel.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Calendar;

import ru.dalterel.R;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.fragment.AboutFragment;
import ru.dalterel.fragment.AirFragment;
import ru.dalterel.fragment.ArchiveFragment;
import ru.dalterel.fragment.FavoriteFragment;
import ru.dalterel.fragment.NewsInterviewsFragment;
import ru.dalterel.fragment.SettingsFragment;
import ru.dalterel.fragment.TodayBroadcastsFragment;
import ru.dalterel.network.LoadTodayBroadcastsRequest;
import ru.dalterel.system.GMContentProvider;
import ru.dalterel.system.Utils;
import ru.dalterel.view.SlidingMenu;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private SlidingMenu mMenu;

    /**
     * Id of the highlighted drawer item; it starts at the air section to match the fragment shown
     * on a fresh start.
     */
    private int mMenuSelectionItem = R.id.slm_air;

    public static final String EXTRA_CURRENT_MENU = "EXTRA_CURRENT_MENU";
    /**
     * Rebuilt from scratch on each loader result, so it never keeps broadcasts from an older
     * cursor.
     */
    private ArrayList<Broadcast> mTodayBroadcasts;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_CURRENT_MENU, mMenuSelectionItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mMenu = (SlidingMenu) findViewById(R.id.left_drawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);



        Utils.setOnClick(mMenu, this, R.id.slm_about, R.id.slm_news, R.id.slm_air, R.id.slm_archive, R.id.slm_schedule, R.id.slm_settings, R.id.slm_favourite, R.id.slm_interview);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the drawer to the action bar's home icon; both callbacks rebuild the
        // options menu, but only on API 11 and up, where invalidateOptionsMenu exists.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.menu_icon2, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
            }

            public void onDrawerOpened(View drawerView) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // On a fresh start the air section is shown; after recreation only the selection id is
        // restored here, and onResume pushes it back to the menu.
        if (savedInstanceState == null) {
            startFragment(new AirFragment(), false);
            mMenuSelectionItem = R.id.slm_air;
            mMenu.setSelection(mMenuSelectionItem);
        } else {
            mMenuSelectionItem = savedInstanceState.getInt(EXTRA_CURRENT_MENU);

        }
        // initLoader reuses an existing loader with id 0 after recreation instead of running the
        // query again.
        getSupportLoaderManager().initLoader(0, null, mLoaderBroadcastsCallback);

        LoadTodayBroadcastsRequest request = new LoadTodayBroadcastsRequest(this);
        mSpiceManager.execute(request, new RequestListener<ArrayList<Broadcast>>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                spiceException.printStackTrace();
            }

            @Override
            public void onRequestSuccess(ArrayList<Broadcast> broadcasts) {
            }
        });
    }


    /**
     * With false the indicator is hidden and the drawer is locked shut so a swipe cannot open it,
     * while the home button stays enabled; since the toggle then no longer consumes the home tap,
     * onOptionsItemSelected treats it as back.
     */
    public void updateDrawer(boolean isEnabled) {
        mDrawerToggle.setDrawerIndicatorEnabled(isEnabled);
        if(isEnabled) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Folds joined rows into one Broadcast per id: a new Broadcast starts whenever the id changes,
     * and every row adds its host or guest to the current one, so rows of one broadcast must be
     * adjacent. Example: ids 5, 5, 7 give two broadcasts, the first with two host or guest entries
     * and the second with one. An empty cursor yields an empty list, which is still handed to the
     * application.
     */
    private void parseCursor(Cursor data) {
        mTodayBroadcasts = new ArrayList<>();
        if(data.moveToFirst()) {
            Broadcast broadcast = new Broadcast(data);
            broadcast.addHostOrGuest(data);
            int currentId = broadcast.getId();
            // A single-row cursor skips the loop, and the else branch adds its only broadcast.
            if(data.moveToNext()){


                do {
                    Broadcast br2 = new Broadcast(data);
                    if(currentId == br2.getId()) {
                        broadcast.addHostOrGuest(data);
                    } else {

                        mTodayBroadcasts.add(broadcast);
                        broadcast = br2;
                        broadcast.addHostOrGuest(data);
                        currentId = broadcast.getId();

                    }
                } while (data.moveToNext());
                // The last group is never closed by an id change inside the loop, so it is added
                // here.
                mTodayBroadcasts.add(broadcast);
            }else {
                mTodayBroadcasts.add(broadcast);
            }
        }
        mApp.setTodayBroadcasts(mTodayBroadcasts);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderBroadcastsCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // Midnight today in the device time zone; adding one calendar day gives the next
            // midnight even on days of 23 or 25 hours.
            Calendar date = Calendar.getInstance();
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            long todayStart = date.getTimeInMillis();
            date.add(Calendar.DAY_OF_MONTH, 1);
            long todayEnd = date.getTimeInMillis();
            // Both bounds are strict, so a broadcast is included only if it starts after midnight
            // and ends before the next one. Broadcasts that cross midnight are left out. Rows come
            // in start order, ascending, as GMApplication reads the list.
            return new CursorLoader(MainActivity.this, GMContentProvider.CONTENT_TODAY_BROADCASTS_URI, null,
                    "b_begin>? AND b_end<? ", new String[]{String.valueOf(todayStart), String.valueOf(todayEnd)}, " ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
            // Runs on each cursor the loader delivers, so the application's list is replaced every
            // time.
            parseCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the selection on every resume, including after recreation, when onCreate only
        // restored the id.
        mMenu.setSelection(mMenuSelectionItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // While the drawer indicator is enabled, the toggle consumes the home tap to open or close
        // the drawer; otherwise home falls through to back navigation.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            result = true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    break;

                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }


    @Override
    public void onClick(View view) {
        // Emptying the back stack first makes the chosen section the new root, so back does not
        // return into the previous section's nested screens.
        clearBackstack();
        switch (view.getId()) {
            case R.id.slm_news:
                startFragment(NewsInterviewsFragment.newInstance(false), false);
                break;
            case R.id.slm_interview:
                startFragment(NewsInterviewsFragment.newInstance(true), false);
                break;
            case R.id.slm_air:
                startFragment(new AirFragment(), false);
                break;
            case R.id.slm_schedule:
                startFragment(new TodayBroadcastsFragment(), false);
                break;
            case R.id.slm_archive:
                startFragment(ArchiveFragment.newInstance(true), false);
                break;
            case R.id.slm_favourite:
                startFragment(new FavoriteFragment(), false);
                break;
            case R.id.slm_about:
                startFragment(AboutFragment.newInstance(), false);
                break;
            case R.id.slm_settings:
                startFragment(SettingsFragment.newInstance(), false);
                break;
        }
        // Stored even if the id matches no case, so the menu highlight follows whatever view was
        // clicked.
        mMenuSelectionItem = view.getId();
        mMenu.setSelection(mMenuSelectionItem);
        mDrawerLayout.closeDrawers();
    }

    private void clearBackstack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            // Popping up to and including the first entry empties the whole stack.
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has restored the drawer's state, so the indicator matches whether
        // the drawer is open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public void onBackPressed() {
        // Back pops nested screens first. At the root, any section other than air returns to air,
        // and only from air does the default back leave the activity. The air fragment is found by
        // its simple class name as tag.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentByTag(AirFragment.class.getSimpleName());
            if(f != null) {
                super.onBackPressed();

            } else {
                mMenuSelectionItem = R.id.slm_air;
                mMenu.setSelection(mMenuSelectionItem);
                startFragment(new AirFragment(), false);
            }
        }
    }
}
