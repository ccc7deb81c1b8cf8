/*
 * Lists the content sections of one content type within one manual, grouped, and opens the chosen
 * section's anchor in its file. The type and manual travel as parcelable fragment arguments from
 * newInstance. The grouped map is fetched from the injected TocDataSource once the activity exists
 * and is handed to an adapter built earlier in onCreate. While the fragment is attached it marks
 * the notices fragment as visible in the shared WebState, and it clears that flag in onDetach. The
 * host activity must implement BrowseManualsInterface, which receives every item tap.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obrilin.android.VAFragment;
import com.obrilin.android.adapters.ContentTypesAdapter;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.ContentSection;
import com.obrilin.android.domain.ContentType;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.interfaces.BrowseManualsInterface;
import com.obrilin.android.managers.WebState;
import com.obrilin.docunet.R;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ContentTypesFragment extends VAFragment {

    private View rootView;
    /**
     * Bundle keys under which newInstance stores the manual and type parcelables that
     * onActivityCreated reads back.
     */
    private static final String BUNDLE_MANUAL = "bundle_manual";
    private static final String BUNDLE_TYPE = "bundle_type";
    private ContentTypesAdapter mAdapter;
    public BrowseManualsInterface mInterface;

    // Field Injection
    @Inject
    WebState webState;
    @Inject
    TocDataSource tocDataSource;

    public ContentTypesFragment() {
        // Required empty public constructor
    }

    public static ContentTypesFragment newInstance(ContentType type, Manual manual) {
        ContentTypesFragment f = new ContentTypesFragment();

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_MANUAL, manual);
        args.putParcelable(BUNDLE_TYPE, type);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mInterface = (BrowseManualsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(getClass().getSimpleName() + " does not implement " +
                    "BrowserManualsInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with no data so that onCreateView can attach it right away; the grouped map
        // arrives later through setMap.
        mAdapter = new ContentTypesAdapter(null, getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no arguments or no type the adapter keeps its empty state, but the visibility flag
        // below is still set.
        if (getArguments() != null) {
            ContentType type = getArguments().getParcelable(BUNDLE_TYPE);
            Manual manual = getArguments().getParcelable(BUNDLE_MANUAL);
            if (type != null) {
                final Map<String, List<ContentSection>> map = tocDataSource.getGroupedContentSectionsForType(type, manual);
                mAdapter.setMap(map);
            }
        }

        // Set here and cleared in onDetach, so the flag holds for as long as the fragment is
        // attached.
        webState.setNoticesFragmentVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The inflated view is cached in rootView and reused when the view is created again.
            rootView = inflater.inflate(R.layout.fragment_content_types, container, false);
        }
        ListView listView = (ListView) rootView.findViewById(R.id.types_listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A null item, such as a non-section row, is skipped, so only real sections are
                // opened.
                final ContentSection item = mAdapter.getItem(i);
                if (item != null) {
                    mInterface.openAnchorOnFile(item.getAnchor(), item.getFilename());
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so that it runs while the injected WebState is still in
        // use.
        webState.setNoticesFragmentVisible(false);
        super.onDetach();
    }


}
