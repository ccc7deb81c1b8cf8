/*
 * Turns the selection in a three-page ViewPager into manual navigation through
 * ManualSwipeInterface. Landing on the first page requests the previous page, and landing on the
 * third requests the next.
 */
package com.obrilin.android.listeners;

import android.support.v4.view.ViewPager;

import com.obrilin.android.interfaces.ManualSwipeInterface;
import com.obrilin.android.managers.WebState;

public class ManualSwipeListener implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private WebState mWebState;
    private ManualSwipeInterface mInterface;

    public ManualSwipeListener(WebState manualsWebState, ViewPager viewPager, ManualSwipeInterface manualSwipeInterface) {
        this.mWebState = manualsWebState;
        this.viewPager = viewPager;
        this.mInterface = manualSwipeInterface;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPx) {
    }

    /**
     * Reads the pager's current item rather than position. With no current manual in WebState, the
     * pager is forced back to the middle page, so a swipe leads nowhere.
     */
    @Override
    public void onPageSelected(int position) {
        if (mWebState.getCurrentManual() != null) {
            if (viewPager.getCurrentItem() == 0) {
                mInterface.swipeToPrevious();
            } else if (viewPager.getCurrentItem() == 2) {
                mInterface.swipeToNext();
            }
        } else {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                break;
        }
    }
}
