/*
 * Shows the saved bookmarks in a drag-to-reorder list and writes the new order back when the
 * fragment pauses. A CursorLoader reads the bookmark rows sorted by their position column and
 * swaps each new cursor into the drag-sort adapter. Tapping a row splits its stored anchor, looks
 * up the currently active manual for the code it holds and asks the hosting activity to open it. A
 * long press hands the row's title and id to the activity for editing. The host activity must
 * implement BookmarksInterface, which onAttach enforces.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.obrilin.android.db.BookmarksContract;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.interfaces.BookmarksInterface;
import com.obrilin.docunet.R;

import java.util.ArrayList;

public class BookmarksFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Only id this fragment passes to initLoader; onCreateLoader returns null for any other id.
     */
    private static final int URI_LOADER = 0;

    SimpleDragSortCursorAdapter mAdapter;
    DragSortListView bookmarksList;
    BookmarksInterface mInterface;
    MasterDataSource dataSource;

    /**
     * Columns read from each bookmark row; onItemClick and onItemLongClick look them up by name,
     * so a renamed column breaks those lookups.
     */
    private final static String[] mProjection = {
            "_id", "title", "manual", "anchor", "navigation_data",
            "page_offset", "position", "date_created"
    };

    /**
     * Paired by index with mTo: title goes to bookmark_item_title and manual to
     * bookmark_item_manual.
     */
    private final static String[] mFrom = {"title", "manual"};

    private final static int[] mTo = {R.id.bookmark_item_title, R.id.bookmark_item_manual};

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment BookmarksFragment.
     */
    public static BookmarksFragment newInstance() {
        BookmarksFragment fragment = new BookmarksFragment();
        return fragment;
    }

    public BookmarksFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mInterface = (BookmarksInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() +
                    " must implement BookmarksInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        // Initialize the Loader
        getLoaderManager().initLoader(URI_LOADER, null, this);

        bookmarksList = (DragSortListView) rootView.findViewById(R.id.manuals_bookmarks);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new SimpleDragSortCursorAdapter(getActivity(), R.layout.bookmark_list_item, null,
                mFrom, mTo, 0);

        // The adapter starts with a null cursor and gets its data only when onLoadFinished swaps
        // in the loaded cursor.
        bookmarksList.setAdapter(mAdapter);
        bookmarksList.setOnItemClickListener(this);
        bookmarksList.setOnItemLongClickListener(this);

        TextView empty = (TextView) rootView.findViewById(R.id.bookmarks_empty_list);
        bookmarksList.setEmptyView(empty);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Holds, in list order, the cursor row shown in each list slot; after dragging the third
        // row to the top it reads [2, 0, 1].
        ArrayList<Integer> positions = mAdapter.getCursorPositions();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (Integer i : positions) {
            // A row has moved when its cursor index differs from its list slot; with [2, 0, 1] all
            // three differ, so the rows in slots 0, 1 and 2 get position values 1, 2 and 3. Stored
            // positions are one-based slots.
            if (i != positions.indexOf(i)) {
                ops.add(ContentProviderOperation.newUpdate(
                        Uri.withAppendedPath(BookmarksContract.BookmarkRow.CONTENT_URI, "" + mAdapter.getItemId(positions.indexOf(i))))
                        .withValue("position", positions.indexOf(i) + 1).build());
            }
        }
        try {
            // All updates go through one batch; failures are only printed, so the earlier order
            // stays in the table.
            getActivity().getContentResolver().applyBatch("com.obrilin.android.provider", ops);
            // Notifying the bookmarks URI makes the loader re-query, and since it sorts by
            // position ASC the saved order is what appears next.
            getActivity().getContentResolver().notifyChange(BookmarksContract.BookmarkRow.CONTENT_URI, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Only URI_LOADER builds a loader; for any other id the method returns null.
        switch (id) {
            case URI_LOADER:
                loader = new CursorLoader(getActivity(), BookmarksContract.BookmarkRow.CONTENT_URI, mProjection, null, null,
                        "position ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor, so no old cursor is left open once a new load
        // arrives.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = mAdapter.getCursor();
        // Dragging changes which cursor row sits in which slot, so the list position has to be
        // mapped to its cursor position before reading.
        c.moveToPosition(mAdapter.getCursorPosition(position));
        // The anchor is stored as "code,revision,anchor" by EditBookmarkFragment.submitName; index
        // 0 picks the manual code and index 2 the section anchor, while the revision at index 1 is
        // not used here.
        String[] split = c.getString(c.getColumnIndex("anchor")).split(",");
        String navigationData = c.getString(c.getColumnIndex("navigation_data"));
        Integer pageNumber = c.getInt(c.getColumnIndex("page_offset"));
        dataSource = new MasterDataSource(getActivity());
        dataSource.open();
        // The data source is opened only for this one lookup and closed straight after.
        Manual m = dataSource.getCurrentlyActiveManualForCode(split[0]);
        dataSource.close();
        mInterface.openBookmark(m, split[2], navigationData, pageNumber);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(mAdapter.getCursorPosition(position));
        // The title is read through the mapped cursor position, while the id goes through the
        // adapter by list position.
        mInterface.editBookmark(c.getString(c.getColumnIndex("title")), mAdapter.getItemId(position));
        // Returning true consumes the long press, so the normal click does not fire as well.
        return true;
    }

}
