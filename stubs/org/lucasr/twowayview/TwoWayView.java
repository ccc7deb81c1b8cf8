/*
 * Stand-in for the TwoWayView library (org.lucasr.twowayview), written for this app's callers
 * (ThumbnailsFragment and its layout).
 */
package org.lucasr.twowayview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * An AdapterView that shows adapter items in one scrollable row (HORIZONTAL, the default) or
 * column (VERTICAL). Only the items in view are children, so getChildCount() is the number of
 * visible items and getFirstVisiblePosition() the first of them. Items scroll by dragging and
 * flinging; a tap calls performItemClick, which in SINGLE or MULTIPLE choice mode also checks the
 * item. Checked items are shown through setActivated(true) on their views. setSelection(n)
 * scrolls so item n is the first in view (or as near as the ends allow).
 */
public class TwoWayView extends AdapterView<ListAdapter> {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public enum ChoiceMode {
        NONE,
        SINGLE,
        MULTIPLE
    }

    private ListAdapter mAdapter;
    private int mItemCount;
    private boolean mDataChanged;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    private Orientation mOrientation = Orientation.HORIZONTAL;
    private ChoiceMode mChoiceMode = ChoiceMode.NONE;
    private final SparseBooleanArray mCheckStates = new SparseBooleanArray();

    /** Adapter position of child 0, as last laid out. */
    private int mFirstPosition;
    /** Item to place first on the next layout, and its leading edge relative to the padding. */
    private int mAnchorPosition;
    private int mAnchorOffset;
    /** Views that left the screen, by view type, for reuse as convertView. */
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();
    private boolean mBlockLayoutRequests;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mDownMain;
    private float mLastMain;
    private boolean mDragging;
    private int mMotionPosition = INVALID_POSITION;
    private int mLastFling;
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int current = mScroller.getCurrX();
                int delta = current - mLastFling;
                mLastFling = current;
                if (scrollByInternal(delta) || delta == 0) {
                    postOnAnimation(this);
                } else {
                    mScroller.abortAnimation();
                }
            }
        }
    };

    public TwoWayView(Context context) {
        this(context, null);
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    public void setOrientation(Orientation orientation) {
        if (orientation != null && orientation != mOrientation) {
            mOrientation = orientation;
            mAnchorPosition = mFirstPosition;
            mAnchorOffset = 0;
            requestLayout();
        }
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    /** Sets the choice mode; this clears the checked items. */
    public void setChoiceMode(ChoiceMode choiceMode) {
        mChoiceMode = choiceMode == null ? ChoiceMode.NONE : choiceMode;
        mCheckStates.clear();
        updateActivated();
    }

    public ChoiceMode getChoiceMode() {
        return mChoiceMode;
    }

    /**
     * Checks or unchecks an item. In SINGLE mode checking an item unchecks the others; in NONE
     * mode nothing happens. Works with or without an adapter.
     */
    public void setItemChecked(int position, boolean value) {
        if (mChoiceMode == ChoiceMode.NONE || position < 0) {
            return;
        }
        if (value) {
            if (mChoiceMode == ChoiceMode.SINGLE) {
                mCheckStates.clear();
            }
            mCheckStates.put(position, true);
        } else {
            mCheckStates.delete(position);
        }
        updateActivated();
    }

    public boolean isItemChecked(int position) {
        return mChoiceMode != ChoiceMode.NONE && mCheckStates.get(position, false);
    }

    /** The checked item in SINGLE mode, otherwise INVALID_POSITION. */
    public int getCheckedItemPosition() {
        if (mChoiceMode == ChoiceMode.SINGLE && mCheckStates.size() == 1) {
            return mCheckStates.keyAt(0);
        }
        return INVALID_POSITION;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /** Sets the adapter; this clears the checked items and scrolls back to the first item. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mItemCount = adapter == null ? 0 : adapter.getCount();
        mCheckStates.clear();
        mScroller.abortAnimation();
        mFirstPosition = 0;
        mAnchorPosition = 0;
        mAnchorOffset = 0;
        mDataChanged = true;
        discardStaleViews();
        requestLayout();
        invalidate();
    }

    @Override
    public int getCount() {
        return mItemCount;
    }

    @Override
    public View getSelectedView() {
        int checked = getCheckedItemPosition();
        if (checked == INVALID_POSITION) {
            return null;
        }
        return getChildAt(checked - mFirstPosition);
    }

    /** Scrolls so the given item is the first in view, as far as the ends of the row allow. */
    @Override
    public void setSelection(int position) {
        mScroller.abortAnimation();
        mAnchorPosition = Math.max(0, position);
        mAnchorOffset = 0;
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    @Override
    public int getPositionForView(View view) {
        View child = view;
        ViewParent parent = child == null ? null : child.getParent();
        while (parent instanceof View && parent != this) {
            child = (View) parent;
            parent = child.getParent();
        }
        if (parent == this) {
            int index = indexOfChild(child);
            if (index >= 0) {
                return mFirstPosition + index;
            }
        }
        return INVALID_POSITION;
    }

    /** Applies the choice mode to the clicked item, then calls the item click listener. */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mChoiceMode == ChoiceMode.SINGLE) {
            setItemChecked(position, true);
        } else if (mChoiceMode == ChoiceMode.MULTIPLE) {
            setItemChecked(position, !isItemChecked(position));
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public void requestLayout() {
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean horizontal = mOrientation == Orientation.HORIZONTAL;
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int crossSpec = horizontal ? heightMeasureSpec : widthMeasureSpec;
        int crossMode = MeasureSpec.getMode(crossSpec);
        discardStaleViews();
        if (crossMode != MeasureSpec.EXACTLY) {
            // Wrap the cross axis around the first item.
            int padding = horizontal ? getPaddingTop() + getPaddingBottom()
                    : getPaddingLeft() + getPaddingRight();
            int available = Math.max(0, MeasureSpec.getSize(crossSpec) - padding);
            int itemSize = 0;
            View item = getChildCount() > 0 ? getChildAt(0) : null;
            if (item == null && mAdapter != null && mItemCount > 0) {
                item = obtainView(0, null);
                addToScrap(item, mAdapter.getItemViewType(0));
            }
            if (item != null) {
                measureItem(item, crossMode == MeasureSpec.UNSPECIFIED ? -1 : available);
                itemSize = horizontal ? item.getMeasuredHeight() : item.getMeasuredWidth();
            }
            int size = itemSize + padding;
            if (crossMode == MeasureSpec.AT_MOST) {
                size = Math.min(size, MeasureSpec.getSize(crossSpec));
            }
            if (horizontal) {
                height = Math.max(size, getSuggestedMinimumHeight());
            } else {
                width = Math.max(size, getSuggestedMinimumWidth());
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float main = mainCoordinate(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev, main);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!mDragging && Math.abs(main - mDownMain) > mTouchSlop) {
                    beginDrag(main);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        float main = mainCoordinate(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev, main);
                mMotionPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                setChildPressed(mMotionPosition, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!mDragging && Math.abs(main - mDownMain) > mTouchSlop) {
                    beginDrag(main);
                }
                if (mDragging) {
                    int delta = Math.round(mLastMain - main);
                    mLastMain = main;
                    scrollByInternal(delta);
                }
                break;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev);
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = mOrientation == Orientation.HORIZONTAL
                            ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        fling((int) -velocity);
                    }
                } else if (mMotionPosition != INVALID_POSITION && mMotionPosition < mItemCount) {
                    View child = getChildAt(mMotionPosition - mFirstPosition);
                    setChildPressed(mMotionPosition, false);
                    if (child != null) {
                        performItemClick(child, mMotionPosition, mAdapter.getItemId(mMotionPosition));
                    }
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    /** Returns the adapter position of the child under (x, y), or INVALID_POSITION. */
    public int pointToPosition(int x, int y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return mFirstPosition + i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mScroller.abortAnimation();
        removeCallbacks(mFlingRunnable);
    }

    private void onDataChanged() {
        mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = mCheckStates.size() - 1; i >= 0; i--) {
            if (mCheckStates.keyAt(i) >= mItemCount) {
                mCheckStates.removeAt(i);
            }
        }
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    private float mainCoordinate(MotionEvent ev) {
        return mOrientation == Orientation.HORIZONTAL ? ev.getX() : ev.getY();
    }

    private void startTouch(MotionEvent ev, float main) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.clear();
        mVelocityTracker.addMovement(ev);
        mDownMain = main;
        mLastMain = main;
        // A touch on a moving row catches it and starts a drag at once.
        mDragging = !mScroller.isFinished();
        mScroller.abortAnimation();
        removeCallbacks(mFlingRunnable);
        mMotionPosition = INVALID_POSITION;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
    }

    private void beginDrag(float main) {
        mDragging = true;
        mLastMain = main;
        setChildPressed(mMotionPosition, false);
        mMotionPosition = INVALID_POSITION;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endTouch() {
        setChildPressed(mMotionPosition, false);
        mMotionPosition = INVALID_POSITION;
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void setChildPressed(int position, boolean pressed) {
        View child = position == INVALID_POSITION ? null : getChildAt(position - mFirstPosition);
        if (child != null) {
            child.setPressed(pressed);
        }
    }

    private void fling(int velocity) {
        mLastFling = 0;
        mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
        postOnAnimation(mFlingRunnable);
    }

    /**
     * Moves the content by delta pixels along the row (positive shows later items); returns
     * whether anything moved.
     */
    private boolean scrollByInternal(int delta) {
        if (delta == 0 || getChildCount() == 0) {
            return false;
        }
        View first = getChildAt(0);
        int before = mFirstPosition;
        int leading = mOrientation == Orientation.HORIZONTAL
                ? first.getLeft() - getPaddingLeft() : first.getTop() - getPaddingTop();
        mAnchorPosition = mFirstPosition;
        mAnchorOffset = leading - delta;
        layoutChildren();
        invalidate();
        View newFirst = getChildAt(0);
        int newLeading = newFirst == null ? leading : (mOrientation == Orientation.HORIZONTAL
                ? newFirst.getLeft() - getPaddingLeft() : newFirst.getTop() - getPaddingTop());
        return before != mFirstPosition || newLeading != leading;
    }

    /** Rebuilds the children from mAnchorPosition/mAnchorOffset, reusing views where it can. */
    private void layoutChildren() {
        boolean horizontal = mOrientation == Orientation.HORIZONTAL;
        int size = horizontal ? getWidth() : getHeight();
        mBlockLayoutRequests = true;
        try {
            discardStaleViews();
            // Views still showing an item are kept for that item; the rest become scrap.
            SparseArray<View> active = new SparseArray<View>();
            for (int i = 0; i < getChildCount(); i++) {
                active.put(mFirstPosition + i, getChildAt(i));
            }
            removeAllViewsInLayout();

            int count = mItemCount;
            if (mAdapter == null || count == 0 || size <= 0) {
                mFirstPosition = 0;
                recycleAll(active);
                return;
            }
            int start = horizontal ? getPaddingLeft() : getPaddingTop();
            int end = size - (horizontal ? getPaddingRight() : getPaddingBottom());
            int cross = horizontal ? getHeight() - getPaddingTop() - getPaddingBottom()
                    : getWidth() - getPaddingLeft() - getPaddingRight();

            int first = Math.max(0, Math.min(count - 1, mAnchorPosition));
            int lead = start + mAnchorOffset;
            ArrayList<View> row = new ArrayList<View>();
            int total = 0;
            // Fill any gap before the anchor with earlier items.
            while (lead > start && first > 0) {
                first--;
                View v = obtainMeasured(first, active, cross);
                row.add(0, v);
                lead -= mainSize(v);
                total += mainSize(v);
            }
            if (lead > start) {
                lead = start;
            }
            // Fill forward to the end.
            int pos = first + row.size();
            while (pos < count && lead + total < end) {
                View v = obtainMeasured(pos, active, cross);
                row.add(v);
                total += mainSize(v);
                pos++;
            }
            // At the last item with room left: pull the row back and fill in before it.
            if (pos == count && lead + total < end) {
                lead = end - total;
                while (lead > start && first > 0) {
                    first--;
                    View v = obtainMeasured(first, active, cross);
                    row.add(0, v);
                    lead -= mainSize(v);
                    total += mainSize(v);
                }
                if (lead > start) {
                    lead = start;
                }
            }
            // Drop leading items that are wholly out of view.
            while (row.size() > 1 && lead + mainSize(row.get(0)) <= start) {
                View v = row.remove(0);
                lead += mainSize(v);
                addToScrap(v, mAdapter.getItemViewType(first));
                first++;
            }

            mFirstPosition = first;
            mAnchorPosition = first;
            mAnchorOffset = lead - start;
            int crossStart = horizontal ? getPaddingTop() : getPaddingLeft();
            for (int i = 0; i < row.size(); i++) {
                View v = row.get(i);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                addViewInLayout(v, -1, lp == null ? generateDefaultLayoutParams() : lp, true);
                int w = v.getMeasuredWidth();
                int h = v.getMeasuredHeight();
                if (horizontal) {
                    v.layout(lead, crossStart, lead + w, crossStart + h);
                    lead += w;
                } else {
                    v.layout(crossStart, lead, crossStart + w, lead + h);
                    lead += h;
                }
                v.setActivated(isItemChecked(first + i));
            }
            recycleAll(active);
        } finally {
            mBlockLayoutRequests = false;
        }
    }

    /**
     * After a data change the views on hand may belong to other items or view types, so they are
     * all dropped and the next layout binds fresh ones.
     */
    private void discardStaleViews() {
        if (mDataChanged) {
            mDataChanged = false;
            mScrap.clear();
            removeAllViewsInLayout();
        }
    }

    private View obtainMeasured(int position, SparseArray<View> active, int cross) {
        View v = active.get(position);
        if (v != null) {
            active.remove(position);
        } else {
            ArrayList<View> scrap = mScrap.get(mAdapter.getItemViewType(position));
            View convert = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
            v = obtainView(position, convert);
        }
        measureItem(v, cross);
        return v;
    }

    private View obtainView(int position, View convertView) {
        View v = mAdapter.getView(position, convertView, this);
        if (convertView != null && v != convertView) {
            addToScrap(convertView, mAdapter.getItemViewType(position));
        }
        return v;
    }

    /** Measures an item: its own size along the row, and the available cross size (-1: any). */
    private void measureItem(View v, int cross) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            v.setLayoutParams(lp);
        }
        boolean horizontal = mOrientation == Orientation.HORIZONTAL;
        int mainDim = horizontal ? lp.width : lp.height;
        int crossDim = horizontal ? lp.height : lp.width;
        int mainSpec = mainDim >= 0 ? MeasureSpec.makeMeasureSpec(mainDim, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int crossSpec;
        if (crossDim >= 0) {
            crossSpec = MeasureSpec.makeMeasureSpec(crossDim, MeasureSpec.EXACTLY);
        } else if (cross < 0) {
            crossSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else if (crossDim == ViewGroup.LayoutParams.MATCH_PARENT) {
            crossSpec = MeasureSpec.makeMeasureSpec(cross, MeasureSpec.EXACTLY);
        } else {
            crossSpec = MeasureSpec.makeMeasureSpec(cross, MeasureSpec.AT_MOST);
        }
        if (horizontal) {
            v.measure(mainSpec, crossSpec);
        } else {
            v.measure(crossSpec, mainSpec);
        }
    }

    private int mainSize(View v) {
        return mOrientation == Orientation.HORIZONTAL ? v.getMeasuredWidth() : v.getMeasuredHeight();
    }

    private void recycleAll(SparseArray<View> views) {
        for (int i = 0; i < views.size(); i++) {
            int position = views.keyAt(i);
            if (position < mItemCount) {
                addToScrap(views.valueAt(i), mAdapter.getItemViewType(position));
            }
        }
    }

    private void addToScrap(View v, int type) {
        if (v == null || type < 0) {
            return;
        }
        ArrayList<View> scrap = mScrap.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrap.put(type, scrap);
        }
        v.setPressed(false);
        scrap.add(v);
    }

    private void updateActivated() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setActivated(isItemChecked(mFirstPosition + i));
        }
    }
}
