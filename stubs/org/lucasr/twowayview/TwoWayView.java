/*
 * Stand-in for the TwoWayView library (org.lucasr.twowayview), written for this app's callers
 * (ThumbnailsFragment and its layout).
 */
package org.lucasr.twowayview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * An AdapterView that shows its adapter's items in one row, with single choice: the only
 * orientation and choice mode the app uses. It makes every item's view when the adapter is set;
 * only the items in view are children, so getChildCount() is the number of visible items. The row
 * scrolls by dragging; a tap calls performItemClick, which also checks the item. The checked item
 * is shown through setActivated(true). setSelection(n) scrolls so item n is the first in view (or
 * as near as the end of the row allows).
 */
public class TwoWayView extends AdapterView<ListAdapter> {

    public enum Orientation {
        HORIZONTAL
    }

    public enum ChoiceMode {
        SINGLE
    }

    private ListAdapter mAdapter;
    private final ArrayList<View> mItems = new ArrayList<View>();
    private int mChecked = INVALID_POSITION;
    /** Item to bring first into view on the next layout. */
    private int mSelection = INVALID_POSITION;
    /** How far the row is scrolled, in pixels, and the position of child 0. */
    private int mScroll;
    private int mFirst;
    private final int mTouchSlop;
    private int mDownX;
    private int mLastX;
    private boolean mDragging;

    public TwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The row is always horizontal. */
    public void setOrientation(Orientation orientation) {
    }

    /** The choice is always single. */
    public void setChoiceMode(ChoiceMode choiceMode) {
    }

    public void setItemChecked(int position, boolean value) {
        if (value || position == mChecked) {
            mChecked = value ? position : INVALID_POSITION;
        }
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).setActivated(i == mChecked);
        }
    }

    public int getCheckedItemPosition() {
        return mChecked;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /** Sets the adapter; this clears the checked item and scrolls back to the first item. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mItems.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            mItems.add(adapter.getView(i, null, this));
        }
        mChecked = INVALID_POSITION;
        mScroll = 0;
        requestLayout();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /** There is no keyboard selection, so no selected view. */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        mSelection = position;
        requestLayout();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        setItemChecked(position, true);
        return super.performItemClick(view, position, id);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        removeAllViewsInLayout();
        int total = 0;
        for (int i = 0; i < mItems.size(); i++) {
            View v = mItems.get(i);
            v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, v.getLayoutParams().width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, v.getLayoutParams().height));
            if (i <= mSelection) {
                mScroll = total;
            }
            total += v.getMeasuredWidth();
        }
        mSelection = INVALID_POSITION;
        mScroll = Math.max(0, Math.min(mScroll, total - getWidth()));
        int x = -mScroll;
        for (int i = 0; i < mItems.size(); i++) {
            View v = mItems.get(i);
            if (x + v.getMeasuredWidth() > 0 && x < getWidth()) {
                if (getChildCount() == 0) {
                    mFirst = i;
                }
                addViewInLayout(v, -1, v.getLayoutParams(), true);
                v.layout(x, 0, x + v.getMeasuredWidth(), v.getMeasuredHeight());
            }
            x += v.getMeasuredWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mLastX = x;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mDragging |= Math.abs(x - mDownX) > mTouchSlop;
                if (mDragging) {
                    mScroll += mLastX - x;
                    mLastX = x;
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < getChildCount() && !mDragging; i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        performItemClick(child, mFirst + i, mAdapter.getItemId(mFirst + i));
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
