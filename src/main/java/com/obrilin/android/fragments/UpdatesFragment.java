/*
 * Shows a list of available updates supplied by the hosting activity and turns list taps and menu
 * actions into calls on that activity through OnUpdateSelectedListener. The activity is captured
 * in onAttach, and onActivityCreated binds the listener's adapter to the list. The options menu is
 * stored in onCreateOptionsMenu so that refresh, rotate and refreshComplete can put a spinning
 * image into the refresh item while a search for updates runs, then remove it. The instance is
 * retained across recreation, so the root view and menu reference can outlive one activity.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilin.docunet.R;

public class UpdatesFragment extends Fragment {
	private ListView updatesList;
	private OnUpdateSelectedListener mUpdateListener;
	private View rootView;
	/**
	 * Set only in onCreateOptionsMenu; hideCancelAllItem and showCancelAllItem dereference it
	 * directly, so they must be called after the menu exists.
	 */
	private Menu menu;

	public UpdatesFragment() {
	}

	/**
	 * The callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface OnUpdateSelectedListener {
		public void downloadAllUpdates();

		/**
		 * Read in each onPrepareOptionsMenu pass to decide whether the download item is visible.
		 */
		public boolean isUpdatesAvailable();

		public void onUpdateSelected(int position);

		public ListAdapter getUpdateAdapter();

		public void findAvailableUpdates();

		public void cancelAllUpdates();

		/**
		 * Read in each onPrepareOptionsMenu pass to decide whether the cancel item is visible.
		 */
		public boolean shouldShowCancelOption();

		public void chooseFilter();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Any host that does not implement the interface fails here, with a message naming the
			// activity.
			mUpdateListener = (OnUpdateSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnUpdateSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Keeps this instance, and so rootView and menu, across activity recreation instead of
		// building a new fragment.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so a reused rootView is first removed from the
		// container it was attached to before.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_updates, container, false);
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
		updatesList = (ListView) rootView.findViewById(R.id.update_list_container);
		TextView noUpdatesText = (TextView) rootView.findViewById(R.id.update_noupdates);
		// The list shows the no-updates text instead of rows whenever the adapter reports no
		// items.
		updatesList.setEmptyView(noUpdatesText);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Done here rather than in onCreateView because both the listener from onAttach and the
		// list view exist by now.
		updatesList.setAdapter(mUpdateListener.getUpdateAdapter());
		updatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mUpdateListener.onUpdateSelected(position);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.updates, menu);
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_refresh_updates);
		// A present action view means a refresh is running while the menu is rebuilt; the old
		// spinner is torn down and rotate starts a fresh one on this item.
		if (item != null && item.getActionView() != null) {
			item.collapseActionView();
			item.getActionView().clearAnimation();
			item.setActionView(null);
			rotate(item);
		}
		super.onPrepareOptionsMenu(menu);

		MenuItem download = menu.findItem(R.id.action_download_updates);
		MenuItem cancel = menu.findItem(R.id.action_cancel_updates);
		download.setVisible(mUpdateListener.isUpdatesAvailable());
		cancel.setVisible(mUpdateListener.shouldShowCancelOption());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.action_cancel_updates:
				mUpdateListener.cancelAllUpdates();
				break;
			case R.id.action_download_updates:
				mUpdateListener.downloadAllUpdates();
				break;
			case R.id.action_refresh_updates:
				refresh();
				break;
			case R.id.action_filter_updates:
				mUpdateListener.chooseFilter();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void hideCancelAllItem() {
		menu.findItem(R.id.action_cancel_updates).setVisible(false);
	}

	public void showCancelAllItem() {
		menu.findItem(R.id.action_cancel_updates).setVisible(true);
	}

	public void refresh() {
		// Starts the spinner only if one is not already showing, but asks the listener to search
		// for updates on every call.
		if (menu != null && menu.findItem(R.id.action_refresh_updates) != null &&
				menu.findItem(R.id.action_refresh_updates).getActionView() == null) {
			rotate(menu.findItem(R.id.action_refresh_updates));
		}
		mUpdateListener.findAvailableUpdates();
	}

	public void rotate(MenuItem item) {
		// Without an activity nothing changes: the item keeps its normal icon and stays enabled.
		if (getActivity() != null) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);

			// The throwaway LinearLayout lets the inflater resolve layout parameters without
			// attaching the image to any parent.
			ImageView iv = (ImageView) inflater.inflate(R.layout.action_refresh,
					new LinearLayout(getActivity()), false);

			Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_refresh);
			// Spins until refreshComplete clears the animation.
			rotation.setRepeatCount(Animation.INFINITE);

			iv.startAnimation(rotation);
			// Disabled so the refresh item cannot be tapped again while a search is running.
			item.setEnabled(false);
			item.setActionView(iv);
		}
	}

	/**
	 * Undoes rotate when a search ends, then forces the menu to be prepared again so download and
	 * cancel visibility are re-read from the listener.
	 */
	public void refreshComplete() {
		if (menu != null && menu.findItem(R.id.action_refresh_updates) != null &&
				menu.findItem(R.id.action_refresh_updates).getActionView() != null) {
			menu.findItem(R.id.action_refresh_updates).collapseActionView();
			menu.findItem(R.id.action_refresh_updates).getActionView().clearAnimation();
			// The image is made transparent before the action view is dropped.
			menu.findItem(R.id.action_refresh_updates).getActionView().setAlpha(0);
			menu.findItem(R.id.action_refresh_updates).setActionView(null);
			menu.findItem(R.id.action_refresh_updates).setEnabled(true);
		}
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
			getActivity().supportInvalidateOptionsMenu();
		}
	}

}
