/*
 * Shows every manual from the master data source in an expandable list grouped by the map's keys,
 * and passes child taps and child long presses to the host activity through
 * BrowseManualsInterface. onCreate loads the map once and builds the adapter, and onCreateView
 * reuses one root view when the view is recreated. updateAdapter reloads the map into the same
 * adapter on resume and whenever an install or delete event arrives on the bus.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.obrilin.android.VAFragment;
import com.obrilin.android.adapters.ManualsAdapter;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.db.MasterDataSourceFactory;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.events.manual.DeleteManualEvent;
import com.obrilin.android.events.manual.InstallUpdateEvent;
import com.obrilin.android.interfaces.BrowseManualsInterface;
import com.obrilin.docunet.R;

import java.util.List;
import java.util.Map;

public class ManualsListFragment extends VAFragment {
    private View rootView;
    private ManualsAdapter manualListAdapter;
    private BrowseManualsInterface mInterface;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host of the wrong type fails here at attach, with a clearer message than a later cast
        // error would give.
        try {
            mInterface = (BrowseManualsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ManualsListInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Map<String, List<Manual>> manualMap;
        MasterDataSource datasource = null;

        // The data source is closed in finally, so it is released even when open or the query
        // throws; the exception still propagates and the adapter is not built.
        try {
            datasource = MasterDataSourceFactory.masterDataSource(getActivity()
                    .getApplicationContext());
            datasource.open();
            manualMap = datasource.getAllManualsGrouped();
        } finally {
            if (datasource != null) {
                datasource.close();
            }
        }

        manualListAdapter = new ManualsAdapter(manualMap, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onDestroyView and onCreateView. A kept view that is
        // still attached to its old container is detached first, because Android will not add a
        // view that already has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_manual_list, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        final ExpandableListView manualList = (ExpandableListView) rootView.findViewById(R.id.manual_list);
        manualList.setAdapter(manualListAdapter);
        manualList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView,
                    View view, int groupPosition, int childPosition, long id) {
                // Returning false when there is no host lets the list handle the tap itself.
                if (mInterface != null) {
                    mInterface.onManualSelected(manualListAdapter.getChild(groupPosition,
                            childPosition));
                    return true;
                }
                return false;
            }
        });
        manualList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The flat row index from the adapter view is turned into a packed group/child
                // position. Only child rows are reported; group headers are ignored.
                long packedPosition = manualList.getExpandableListPosition(pos);

                if (mInterface != null) {
                    if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                        mInterface.onManualLongClick(manualListAdapter.getChild(groupPosition,
                                childPosition));
                    }
                }
                // The press is consumed in every case, so the list does not go on to its default
                // long-press handling.
                return true;
            }
        });
        TextView empty = (TextView) rootView.findViewById(R.id.manual_empty_list);
        manualList.setEmptyView(empty);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up changes made while the fragment was not visible.
        updateAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs when the fragment is registered on the bus and a manual install or update is posted.
     */
    @Subscribe
    public void updateInstalled(InstallUpdateEvent e) {
        updateAdapter();
    }

    @Subscribe
    public void updateDeleted(DeleteManualEvent e) {
        updateAdapter();
    }

    @Subscribe
    public void answerDeleteEvent(DeleteManualEvent event) {
        updateAdapter();
    }

    /**
     * Needs onCreate to have built manualListAdapter and the fragment to be attached, because it
     * uses getActivity(). The new map replaces all of the adapter's data.
     */
    public void updateAdapter() {
        Map<String, List<Manual>> manualMap;
        MasterDataSource data = null;

        try {
            data = new MasterDataSource(getActivity());
            data.open();
            manualMap = data.getAllManualsGrouped();
        } finally {
            if (data != null) {
                data.close();
            }
        }

        manualListAdapter.setManualsMap(manualMap);
    }
}
