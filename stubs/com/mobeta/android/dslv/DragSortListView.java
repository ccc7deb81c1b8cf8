/*
 * Stand-in for the DragSortListView of the drag-sort-listview library (com.mobeta.android.dslv),
 * written for this app's callers (BookmarksFragment and its layout).
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. The whole row is the drag handle (as in the
 * library when no handle id is given): a touch that goes down on a row and then moves up or down
 * past the touch slop drags that row, so taps and long presses still reach the list. Each time the
 * finger comes over another row, the adapter (a DropListener) is told drop(from, to) and the row
 * takes that place; near the top or bottom edge the list scrolls.
 */
public class DragSortListView extends ListView {

    /** Told when a dragged row moves to a new place. */
    public interface DropListener {
        void drop(int from, int to);
    }

    private final int mTouchSlop;
    private int mDownY;
    private int mDragPos = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownY = y;
        } else if (action == MotionEvent.ACTION_MOVE && mDragPos == INVALID_POSITION
                && Math.abs(y - mDownY) > mTouchSlop && getAdapter() instanceof DropListener) {
            mDragPos = pointToPosition((int) ev.getX(), mDownY);
            if (mDragPos != INVALID_POSITION) {
                // The list forgets the press, so no click, long press or scroll follows it.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        if (mDragPos == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int to = pointToPosition((int) ev.getX(), y);
            if (to != INVALID_POSITION && to != mDragPos) {
                ((DropListener) getAdapter()).drop(mDragPos, to);
                mDragPos = to;
            }
            int edge = getHeight() / 6;
            if (y < edge || y > getHeight() - edge) {
                scrollListBy(y < edge ? -mTouchSlop : mTouchSlop);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mDragPos = INVALID_POSITION;
        }
        return true;
    }
}
