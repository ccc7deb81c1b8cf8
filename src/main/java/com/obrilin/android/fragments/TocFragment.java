/*
 * Shows one level of a manual's table of contents: the sections under a parent section, or the
 * top-level sections when there is no parent, plus content-type buttons and a back button.
 * newInstance stores the manual and parent as arguments, onCreate reads them back, and
 * onActivityCreated builds the views only when a manual is present. Row taps and the back button
 * go to the host activity through BrowseManualsInterface. The injected WebState decides which row
 * is reported as selected.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilin.android.VAFragment;
import com.obrilin.android.adapters.TocArrayAdapter;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.ContentType;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.interfaces.BrowseManualsInterface;
import com.obrilin.android.managers.WebState;
import com.obrilin.docunet.R;

import java.util.List;

import javax.inject.Inject;

public class TocFragment extends VAFragment implements TocArrayAdapter.TocAdapterInterface {
	
	private TocArrayAdapter mAdapter;
	private LinearLayout mContentTypes;
	private BrowseManualsInterface mInterface;
	private static String BUNDLE_MANUAL = "bundle_manual";
	private static final String BUNDLE_TOCSECTION = "bundle_tocsection";
	@Inject WebState webState;
	@Inject TocDataSource tocDataSource;
	
	private Manual manual;
	private View rootView;
	
	private TocSection parent;
	
	/**
	 * -1 means no row is selected; setupTocList sets it and the adapter reads it through
	 * getSelectedRow.
	 */
	int selectedRow = -1;
	
	/**
	 * A null argument is left out of the bundle, so onCreate reads null back for it.
	 */
	public static TocFragment newInstance(Manual m, TocSection parent) {
		TocFragment tocFragment = new TocFragment();
		Bundle arguments = new Bundle();
		if (m != null) {
			arguments.putParcelable(BUNDLE_MANUAL, m);
		}
		if (parent != null) {
			arguments.putParcelable(BUNDLE_TOCSECTION, parent);
		}
		tocFragment.setArguments(arguments);
		return tocFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement BrowseManualsInterface, or attaching fails with a
		// ClassCastException that names the activity.
		try {
			mInterface = (BrowseManualsInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ManualsListInterface");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			manual = getArguments().getParcelable(BUNDLE_MANUAL);
			parent = getArguments().getParcelable(BUNDLE_TOCSECTION);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view inflated on the first call is kept and returned on later calls instead of being
		// inflated again, taken first from the parent it had then.
		if (rootView == null) {
		rootView = inflater.inflate(R.layout.fragment_toc, container, false);
		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		mContentTypes = (LinearLayout) rootView.findViewById(R.id.toc_content_types);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// With no manual there is nothing to query, so the list, buttons and back button are never
		// set up.
		if (manual != null) {
			setupTocList();
			setupContentTypes();
			setupBackButton();
		}
	}
	
	private void setupTocList() {
		ListView tocListView = (ListView) rootView.findViewById(R.id.toc_list);
		
		List<TocSection> sections;
		if (parent != null) {
			sections = tocDataSource.getChildrenForTocSectionOnManual(parent, manual);
		} else {
			sections = tocDataSource.getTopLevelTocSectionsForManual(manual);
		}
		
		// Passing this lets the adapter call back into openMenuLevel and getSelectedRow.
		mAdapter = new TocArrayAdapter(getActivity(), R.layout.toc_item, -1, sections, this);
		tocListView.setAdapter(mAdapter);
		tocListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (mInterface != null) {
					mInterface.sectionSelected(mAdapter.getItem(position), manual);
				}
			}
		});
		
		// If the section WebState reports as visible is in this level's list, it becomes the
		// selected row and is scrolled into view. For example, the third section gives selectedRow
		// 2. This depends on TocSection equality for contains and indexOf.
		if (sections.contains(webState.getCurrentVisibleSection())) {
			selectedRow = sections.indexOf(webState.getCurrentVisibleSection());
			tocListView.setSelection(sections.indexOf(webState.getCurrentVisibleSection()));
			tocListView.smoothScrollToPosition(sections.indexOf(webState.getCurrentVisibleSection()));
		} else {
			selectedRow = -1;
		}
	}
	
	private void setupContentTypes() {
		List<ContentType> contentTypes = tocDataSource.getContentTypesForManual(manual);
		// A view kept from an earlier onCreateView still holds the buttons made then.
		mContentTypes.removeAllViews();
		if (contentTypes.size() > 0) {
			// Create and add buttons
			mContentTypes.setVisibility(View.VISIBLE);
			// A zero width with weight 1 gives each button an equal share of the row, and all the
			// buttons share this one params object.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			for (ContentType c : contentTypes) {
				Button b = new Button(getActivity(), null, R.attr.vaBorderlessButton);
				b.setOnClickListener(contentTypeListener);
				b.setLayoutParams(params);
				b.setTag(c);
				b.setText(c.getType());
				// Inserting at index 0 puts each new button before the earlier ones, so the
				// buttons appear in the reverse of the list's order.
				mContentTypes.addView(b, 0);
			}
		} else {
			mContentTypes.setVisibility(View.GONE);
		}
	}
	
	private View.OnClickListener contentTypeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			ContentType c = (ContentType) view.getTag();
			if (c != null) {
				ContentTypesFragment f = ContentTypesFragment.newInstance(c, manual);
				// The new fragment is added over this one rather than replacing it, and the
				// back-stack entry lets Back remove it with the exit animation.
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom, 0,
								R.anim.exit_to_bottom).add(R.id.manual_list_frame, f, "contentTypes")
						.addToBackStack(null).commit();
			}
		}
	};
	
	private void setupBackButton() {
		TextView backButton = (TextView) rootView.findViewById(R.id.back_button);
		if (parent != null) {
			backButton.setText(parent.getTitle());
		} else {
			backButton.setText("All Manuals");
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInterface != null) {
					mInterface.upButtonPressed();
				}
			}
		});
	}
	
	@Override
	public void openMenuLevel(View view) {
		// The row is the clicked view's parent. indexOfChild counts only visible rows, so adding
		// the first visible position turns it into an adapter position: visible child 1 with first
		// position 10 is item 11.
		View parent = (View) view.getParent();
		ListView listView = (ListView) rootView.findViewById(R.id.toc_list);
		int itemPosition = listView.indexOfChild(parent) + listView.getFirstVisiblePosition();
		
		// A row tap calls sectionSelected, but this calls browseSection instead.
		mInterface.browseSection(mAdapter.getItem(itemPosition), manual);
	}
	
	@Override
	public int getSelectedRow() {
		return selectedRow;
	}
}
