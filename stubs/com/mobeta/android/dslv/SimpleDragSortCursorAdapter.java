/*
 * Stand-in for the SimpleDragSortCursorAdapter of the drag-sort-listview library
 * (com.mobeta.android.dslv), written for this app's callers (BookmarksFragment).
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A SimpleCursorAdapter whose rows can be reordered without touching the cursor. The adapter keeps
 * a list of cursor positions, one per list row: row i shows cursor row mPositions.get(i).
 * getView, getDropDownView, getItem and getItemId take list positions and map them through that
 * list. drop(from, to) moves one entry as a drag would. The order goes back to the cursor's own
 * order whenever a different cursor is swapped in or the cursor's row count changes.
 */
public class SimpleDragSortCursorAdapter extends SimpleCursorAdapter
        implements DragSortListView.DropListener {

    private final ArrayList<Integer> mPositions = new ArrayList<Integer>();

    public SimpleDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from,
                                       int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        resetPositions(c);
    }

    /**
     * Moves the row at list position from to list position to; the rows between shift by one.
     */
    @Override
    public void drop(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= mPositions.size() || to >= mPositions.size()) {
            return;
        }
        Integer moved = mPositions.remove(from);
        mPositions.add(to, moved);
        notifyDataSetChanged();
    }

    /**
     * Returns a copy of the current order: entry i is the cursor position shown at list row i.
     */
    public ArrayList<Integer> getCursorPositions() {
        syncPositions();
        return new ArrayList<Integer>(mPositions);
    }

    /**
     * Returns the cursor position shown at the given list position.
     */
    public int getCursorPosition(int listPosition) {
        syncPositions();
        if (listPosition >= 0 && listPosition < mPositions.size()) {
            return mPositions.get(listPosition);
        }
        return listPosition;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor != getCursor()) {
            // Reset before the super call, which notifies observers with the new cursor in place.
            resetPositions(newCursor);
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public void notifyDataSetChanged() {
        syncPositions();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(getCursorPosition(position), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(getCursorPosition(position), convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getCursorPosition(position));
    }

    /** Resets the order when the row count no longer matches it (e.g. after a requery). */
    private void syncPositions() {
        if (mPositions.size() != super.getCount()) {
            resetPositions(mDataValid ? mCursor : null);
        }
    }

    private void resetPositions(Cursor cursor) {
        mPositions.clear();
        int count = (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
        for (int i = 0; i < count; i++) {
            mPositions.add(i);
        }
    }
}
