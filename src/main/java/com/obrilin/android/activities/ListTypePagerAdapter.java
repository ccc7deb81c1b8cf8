/*
 * Feeds a ViewPager a fixed pair of pages, creating each tab's fragment on demand and reading each
 * title from string resources through the stored Context.
 */
package com.obrilin.android.activities;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obrilin.android.fragments.BookmarksFragment;
import com.obrilin.android.fragments.ManualsListFragment;
import com.obrilin.docunet.R;

/**
 * The main screen's two tabs: page 0 lists the manuals, page 1 the bookmarks.
 */
public class ListTypePagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    public ListTypePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets the bookmarks fragment. FragmentPagerAdapter only calls
        // this when it holds no fragment for the position yet.
        return position == 0 ? new ManualsListFragment() : BookmarksFragment.newInstance();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.tab_manuals : R.string.tab_bookmarks);
    }
}
