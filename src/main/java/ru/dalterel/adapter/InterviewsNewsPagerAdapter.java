/*
 * Supplies the two pages of the news and interviews pager, creating a fragment only when the pager
 * asks for its position.
 */
package ru.dalterel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.dalterel.fragment.InterviewsListFragment;
import ru.dalterel.fragment.NewsListFragment;

/**
 * Page 0 is the news list, page 1 the interviews list.
 */
public class InterviewsNewsPagerAdapter extends FragmentPagerAdapter {

    public InterviewsNewsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the interviews list.
        return position == 0 ? NewsListFragment.newInstance() : InterviewsListFragment.newInstance();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
