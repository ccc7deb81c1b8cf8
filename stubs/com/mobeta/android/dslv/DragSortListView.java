/*
 * Stand-in for the DragSortListView of the drag-sort-listview library (com.mobeta.android.dslv),
 * written for this app's callers (BookmarksFragment and its layout).
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A drag starts when a touch goes down on a
 * row's drag handle: the child view whose id is the drag handle id (setDragHandleId; by default
 * the app's id resource named "drag_handle", if there is one). While dragging, an image of the row
 * follows the finger; on release the DropListener is told drop(from, to) with adapter positions.
 * An adapter that implements DropListener becomes the listener when it is set, unless one was set
 * explicitly.
 */
public class DragSortListView extends ListView {

    /** Told when a dragged row is released at a new place. */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private boolean mExplicitDropListener;
    private boolean mDragEnabled = true;
    private int mDragHandleId;

    private int mDragFrom = INVALID_POSITION;
    private Bitmap mDragImage;
    private int mDragImageTop;
    private int mGrabOffset;
    private final Paint mDragPaint = new Paint();

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDragHandleId = context.getResources().getIdentifier("drag_handle", "id",
                context.getPackageName());
        mDragPaint.setAlpha(180);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
        mExplicitDropListener = listener != null;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
        if (!enabled) {
            stopDrag(false);
        }
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    /** Sets the id of the view inside each row that starts a drag when touched (0: none). */
    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (!mExplicitDropListener) {
            mDropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDragAt((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return mDragFrom != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDragAt((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragImageTop = y - mGrabOffset;
                // Scroll when the finger is near the top or bottom edge.
                int edge = getHeight() / 6;
                if (y < edge) {
                    scrollListBy(-Math.max(1, (edge - y) / 4));
                } else if (y > getHeight() - edge) {
                    scrollListBy(Math.max(1, (y - (getHeight() - edge)) / 4));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                mDragImageTop = y - mGrabOffset;
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragImage != null) {
            canvas.drawBitmap(mDragImage, 0, mDragImageTop, mDragPaint);
        }
    }

    /** Starts a drag if (x, y) lies on the drag handle of a row; returns whether it did. */
    private boolean startDragAt(int x, int y) {
        if (!mDragEnabled || mDropListener == null || mDragHandleId == 0 || getAdapter() == null) {
            return false;
        }
        int position = pointToPosition(x, y);
        int from = position - getHeaderViewsCount();
        if (position == INVALID_POSITION || from < 0 || from >= getAdapter().getCount()
                - getHeaderViewsCount() - getFooterViewsCount()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(mDragHandleId);
        if (handle == null || handle.getVisibility() != VISIBLE || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return false;
        }
        Rect hit = new Rect();
        handle.getDrawingRect(hit);
        offsetDescendantRectToMyCoords(handle, hit);
        if (!hit.contains(x, y)) {
            return false;
        }
        Bitmap image = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(image));
        mDragImage = image;
        mDragFrom = from;
        mGrabOffset = y - row.getTop();
        mDragImageTop = row.getTop();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
        return true;
    }

    /** Ends the drag; when drop is true the row goes to the place under the dragged image. */
    private void stopDrag(boolean drop) {
        if (mDragFrom == INVALID_POSITION) {
            return;
        }
        int from = mDragFrom;
        int to = targetPosition(mDragImageTop + mGrabOffset);
        mDragFrom = INVALID_POSITION;
        mDragImage = null;
        invalidate();
        if (drop && to != INVALID_POSITION && to != from && mDropListener != null) {
            mDropListener.drop(from, to);
        }
    }

    /** Returns the adapter position of the row at y, clamped to the rows of the adapter. */
    private int targetPosition(int y) {
        int count = getAdapter() == null ? 0
                : getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
        if (count <= 0 || getChildCount() == 0) {
            return INVALID_POSITION;
        }
        int position = getLastVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getBottom()) {
                position = getFirstVisiblePosition() + i;
                break;
            }
        }
        return Math.max(0, Math.min(count - 1, position - getHeaderViewsCount()));
    }
}
