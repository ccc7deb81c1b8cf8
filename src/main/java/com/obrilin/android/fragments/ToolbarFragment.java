/*
 * Runs the toolbar shown with the web view: back and forward navigation, a PDF fit-mode button, a
 * thumbnails toggle, a three-position layer toggle, a filter button and a breadcrumb trail. The
 * host activity must supply WebViewInterface and ThumbnailInterface, and click handlers read and
 * change the WebState those interfaces expose. updateToolbar recomputes which controls and
 * dividers show on each FileLoadedEvent, and updateTitle rebuilds breadcrumbs and the action bar
 * subtitle on each ManualScrolledEvent. A gesture detector on the root view hides the toolbar on a
 * downward fling and shows it on an upward fling from the bottom edge. The visibilities and
 * subtitle are saved in the Bundle and restored on recreation.
 */
package com.obrilin.android.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.obrilin.android.VAFragment;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.events.WebViewEvents;
import com.obrilin.android.events.webview.FileLoadedEvent;
import com.obrilin.android.events.webview.ManualScrolledEvent;
import com.obrilin.android.interfaces.ThumbnailInterface;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.managers.WebState;
import com.obrilin.android.view.ToggleView;
import com.obrilin.android.widgets.BreadcrumbView;
import com.obrilin.docunet.R;

import java.io.File;

import javax.inject.Inject;

public class ToolbarFragment extends VAFragment implements
		ToggleView.OnValueChangedListener {

	ThumbnailInterface thumbnailInterface;
	private ToggleView toggleView;
	private Button filterButton;
	private ImageButton pdfFitButton;

	private ImageButton backButton;
	private ImageButton forwardButton;
	private LinearLayout toolbar;
	private ViewGroup toolbarWrapper;

	private ImageButton thumbnailsButton;
	private BreadcrumbView breadcrumbView;
	private View backDivider;
	private View fitDivider;
	private View filterDivider;

	// dagger injections
	@Inject
	ManualFilterDialogFragment manualFilterDialogFragment;
	@Inject
	WebState webState;

	WebViewInterface webViewInterface;
	private GestureDetectorCompat mDetector;
	/**
	 * Distance in pixels from the bottom of the screen that counts as the edge. With screenHeight
	 * 1920, a down event below raw Y 1870 counts as a bezel touch.
	 */
	int bezelMargin = 50;
	int screenHeight;

	/**
	 * Written by onDown and read by onFling within the same gesture, so an upward fling shows the
	 * toolbar only if that gesture started at the bottom edge.
	 */
	boolean lastDownWasBezel;

	/**
	 * Starts true; changed by setToolbarVisibility and by onActivityCreated when a saved state
	 * says the toolbar was hidden.
	 */
	boolean isToolbarVisible = true;

	/**
	 * Bundle keys; all except the toolbar flag and title hold View visibility constants read back
	 * in onCreateView.
	 */
	private static final String BUNDLE_TOOLBAR_VISIBILITY = "bundle_toolbar_vis";
	private static final String BUNDLE_TITLE = "bundle_title";
	private static final String BUNDLE_FILTER_VISIBILITY = "bundle_filter_visibility";
	private static final String BUNDLE_FITDIV_VISIBILITY = "bundle_fitdiv_visibility";
	private static final String BUNDLE_FILTERDIV_VISIBILITY = "bundle_filterdiv_visibility";
	private static final String BUNDLE_FIT_VISIBILITY = "bundle_fit_visibility";
	private static final String BUNDLE_GROUP_VISIBILITY = "bundle_group_visibility";
	private static final String BUNDLE_THUMBNAILS_VISIBILITY = "bundle_thumbnails_visibility";
	private static final String BUNDLE_BACKDIV_VISIBILITY = "bundle_backdiv_visibility";

	private View rootView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts must succeed, or attaching fails with a ClassCastException that names the
		// activity class and the missing interface.
		try {
			webViewInterface = (WebViewInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getCanonicalName()
					+ " must implement WebViewInterface");
		}
		try {
			thumbnailInterface = (ThumbnailInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getCanonicalName()
					+ " must implement ThumbnailInterface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The detector is built here, before onCreateView installs the touch listener that uses
		// it.
		mDetector = new GestureDetectorCompat(getActivity(),
				new ToolbarGestureListener());

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		display.getMetrics(displaymetrics);
		// Measured once per fragment creation; onDown compares raw touch Y against this height.
		screenHeight = displaymetrics.heightPixels;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_toolbar, container, false);

		breadcrumbView = (BreadcrumbView) rootView
				.findViewById(R.id.toolbarBreadcrumbs);

		thumbnailsButton = (ImageButton) rootView
				.findViewById(R.id.thumbnailsButton);
		thumbnailsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				thumbnailInterface.toggleThumbnailVisibility();
			}
		});

		pdfFitButton = (ImageButton) rootView.findViewById(R.id.pdfFitButton);
		pdfFitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebState ws = webViewInterface.getWebState();
				// Advances the fit mode one step through getNextPdfFit, for example value 1
				// becomes 2.
				ws.setPdfFitState(WebState.PdfFitState.from(getNextPdfFit(ws
						.getPdfFitState().getValue())));

				// Posting FileLoadedEvent makes updateToolbar, which subscribes to it, redraw the
				// fit icon for the new state.
				bus.post(new FileLoadedEvent());
			}
		});

		toggleView = (ToggleView) rootView
				.findViewById(R.id.toolbar_layerToggle);
		// Position changes go to onValueChanged, which maps positions 0 to 2 onto layers 1 to 3.
		toggleView.setOnValueChangedListener(this);
		toggleView.setElements(R.array.layer_options);

		filterButton = (Button) rootView.findViewById(R.id.filterButton);
		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebState ws = webViewInterface.getWebState();

				// The same injected dialog instance is reused, so it gets the current filters and
				// selection each time before it is shown.
				manualFilterDialogFragment.setFilters(ws.getFilters());
				manualFilterDialogFragment.setSelectedFilter(ws
						.getSelectedFilter());
				manualFilterDialogFragment.show(getFragmentManager(), "Filter");
			}
		});

		backButton = (ImageButton) rootView
				.findViewById(R.id.webview_back_button);
		forwardButton = (ImageButton) rootView
				.findViewById(R.id.webview_forward_button);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back and forward act on the WebView's own history; updateToolbar enables or dims
				// these buttons from canGoBack and canGoForward.
				webViewInterface.getWebState().getWebView().goBack();
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webViewInterface.getWebState().getWebView().goForward();
			}
		});

		toolbar = (LinearLayout) rootView.findViewById(R.id.toolbar);

		toolbarWrapper = (ViewGroup) rootView
				.findViewById(R.id.toolbar_phone_wrapper);

		backDivider = rootView.findViewById(R.id.navDivider);

		filterDivider = rootView.findViewById(R.id.filterDivider);

		fitDivider = rootView.findViewById(R.id.fitDivider);

		// Restore the visibility of the toolbar elements from the saved state
		if (savedInstanceState != null) {
			// The values come from onSaveInstanceState; a missing key reads as 0, which is
			// View.VISIBLE.
			filterButton.setVisibility(savedInstanceState
					.getInt(BUNDLE_FILTER_VISIBILITY));

			pdfFitButton.setVisibility(savedInstanceState
					.getInt(BUNDLE_FIT_VISIBILITY));

			toggleView.setVisibility(savedInstanceState
					.getInt(BUNDLE_GROUP_VISIBILITY));

			thumbnailsButton
					.setVisibility(savedInstanceState
							.getInt(BUNDLE_THUMBNAILS_VISIBILITY));

			backDivider.setVisibility(savedInstanceState
					.getInt(BUNDLE_BACKDIV_VISIBILITY));

			fitDivider.setVisibility(savedInstanceState
					.getInt(BUNDLE_FITDIV_VISIBILITY));

			filterDivider.setVisibility(savedInstanceState
					.getInt(BUNDLE_FILTERDIV_VISIBILITY));

			// restore the subtitle if one was saved
			if (savedInstanceState.containsKey(BUNDLE_TITLE)) {
				getActivity().getActionBar().setSubtitle(
						savedInstanceState.getString(BUNDLE_TITLE));
			}
		}

		// GestureDetector passes on onDown's result for a down event, so when onDown returns false
		// the view does not get the rest of that gesture and no fling is seen.
		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		});

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// hide the toolbar again if it was hidden in the saved state
		if (savedInstanceState != null) {
			// Defaults to true, so a Bundle without the key leaves the toolbar shown.
			if (!savedInstanceState.getBoolean(BUNDLE_TOOLBAR_VISIBILITY, true)) {
				// the toolbar is to be hidden, animate it with no duration
				this.isToolbarVisible = false;

				Animation toHide = AnimationUtils.loadAnimation(getActivity(),
						R.anim.toolbar_hide);
				// A zero duration puts the toolbar straight into the hide animation's end state
				// with no visible slide.
				toHide.setDuration(0);
				rootView.startAnimation(toHide);

				// The host resizes its web view to match the hidden toolbar, as
				// setToolbarVisibility does after a live hide.
				thumbnailInterface
						.resizeWebViewForToolbarVisibility(isToolbarVisible);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(BUNDLE_TOOLBAR_VISIBILITY, isToolbarVisible);

		outState.putInt(BUNDLE_FILTER_VISIBILITY, filterButton.getVisibility());

		outState.putInt(BUNDLE_FIT_VISIBILITY, pdfFitButton.getVisibility());

		outState.putInt(BUNDLE_GROUP_VISIBILITY, toggleView.getVisibility());

		outState.putInt(BUNDLE_THUMBNAILS_VISIBILITY,
				thumbnailsButton.getVisibility());

		outState.putInt(BUNDLE_BACKDIV_VISIBILITY, backDivider.getVisibility());

		outState.putInt(BUNDLE_FITDIV_VISIBILITY, fitDivider.getVisibility());

		outState.putInt(BUNDLE_FILTERDIV_VISIBILITY,
				filterDivider.getVisibility());

		// The subtitle is saved only when one is shown; onCreateView restores it.
		if (getActivity().getActionBar().getSubtitle() != null) {
			outState.putString(BUNDLE_TITLE, getActivity().getActionBar()
					.getSubtitle().toString());
		}
	}

	/**
	 * Builds the trail from the given section up to its root. The top section is added first, then
	 * each ancestor is looked up by its parent anchor in the current manual and inserted at index
	 * 0, so the root ends up leftmost. For example, C with parent "b", B with parent "a" and A
	 * with parent "" gives A, B, C. The walk stops at a null section or an empty or null parent.
	 * It returns at once when the section is null or the view has not been created.
	 */
	public void createBreadcrumbs(TocSection topSection) {

		if (topSection == null || breadcrumbView == null)
			return;

		breadcrumbView.clear();
		breadcrumbView.addBreadcrumb(topSection);
		TocSection section = topSection;
		while (section != null && section.getParent() != null
				&& !section.getParent().equals("")) {
			TocDataSource tds = new TocDataSource(getActivity()
					.getApplicationContext());
			section = tds.getSectionForAnchorOn(section.getParent(),
					webState.getCurrentManual());
			breadcrumbView.addBreadcrumb(section, 0);
		}

		// Selecting a crumb maps its anchor to a file name in the current manual, builds the path
		// under that manual's directory and loads the file at the anchor; when no file name is
		// found nothing is loaded.
		breadcrumbView
				.setOnBreadcrumbSelectedListener(new BreadcrumbView.OnBreadcrumbSelectedListener() {

					@Override
					public void onBreadcrumbSelected(TocSection section) {
						String fileToLoad = null;
						TocDataSource ds = new TocDataSource(getActivity());
						fileToLoad = ds.getFilenameForAnchorOnManual(
								section.getAnchor(),
								webState.getCurrentManual());
						if (fileToLoad != null) {
							File file = new File(FileManager
									.getDirectoryForManual(
											webState.getCurrentManual(),
											getActivity()), fileToLoad);

							WebViewEvents.loadFileAndAnchorIntoWebView(
									file,
									webState.getWebView(),
									section.getAnchor(),
									true,
									false);
						}
					}
				});
	}

	@Subscribe
	public void updateTitle(ManualScrolledEvent event) {

		if (webState.getCurrentVisibleSection() != null) {

			createBreadcrumbs(event.getNewSection());
			getActivity().getActionBar().setSubtitle(
					webState.getCurrentVisibleSection().getTitle());
		}
	}

	@Subscribe
	public void updateToolbar(FileLoadedEvent event) {

		// Navigation buttons stay in the layout and are only disabled and dimmed when there is no
		// history in that direction.
		if (webViewInterface.getWebState().getWebView().canGoBack()) {
			backButton.setEnabled(true);
			backButton.setAlpha(1.0F);
		} else {
			backButton.setEnabled(false);
			backButton.setAlpha(0.50980395F);
		}

		if (webViewInterface.getWebState().getWebView().canGoForward()) {
			forwardButton.setEnabled(true);
			forwardButton.setAlpha(1.0F);
		} else {
			forwardButton.setEnabled(false);
			forwardButton.setAlpha(0.50980395F);
		}

		// Rebuilt on every file load so the trail matches the section now in view.
		createBreadcrumbs(webState.getCurrentVisibleSection());

		// need to check if the current manual is null
		if (webViewInterface.getWebState().getCurrentManual() != null
				&& webViewInterface.getWebState().getCurrentManual()
						.isPdf(getActivity())) {
			// The fit button, thumbnails button and fit divider show only for a non-null manual
			// that reports itself as PDF.
			pdfFitButton.setVisibility(ImageButton.VISIBLE);
			thumbnailsButton.setVisibility(View.VISIBLE);
			fitDivider.setVisibility(View.VISIBLE);

			// HEIGHT shows the portrait-lock icon, WIDTH the landscape-lock icon, and any other
			// state the full-screen icon.
			switch (webViewInterface.getWebState().getPdfFitState()) {
			case HEIGHT:
				pdfFitButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_action_screen_locked_to_portrait));
				break;
			case WIDTH:
				pdfFitButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_action_screen_locked_to_landscape));
				break;
			default:
				pdfFitButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_action_full_screen));
				break;
			}
		} else {
			pdfFitButton.setVisibility(ImageButton.GONE);
			thumbnailsButton.setVisibility(View.GONE);
			fitDivider.setVisibility(View.GONE);
		}

		// Toggle position n stands for layer n+1 and is enabled only if that layer number is in
		// the array; a null or empty array hides the toggle. For example, layers {1, 3} enable
		// positions 0 and 2 only.
		int[] layers = webViewInterface.getWebState().getLayers();
		if (layers == null || layers.length == 0) {
			toggleView.setVisibility(View.GONE);
		} else {
			toggleView.setVisibility(View.VISIBLE);
			boolean layer1enabled = isLayer(layers, 1);
			boolean layer2enabled = isLayer(layers, 2);
			boolean layer3enabled = isLayer(layers, 3);

			toggleView.setPositionEnabled(0, layer1enabled);
			toggleView.setPositionEnabled(1, layer2enabled);
			toggleView.setPositionEnabled(2, layer3enabled);
			// Selected layers are 1-based and positions 0-based, hence the minus one; the checks
			// below send a selection on disabled position 1 or 2 back to position 0.
			toggleView.attemptToSetSelectedPosition(webViewInterface
					.getWebState().getSelectedLayer() - 1);

			// Ensure we are not in an illegal state where a layer is disabled
			// yet selected
			if (!toggleView.isPositionEnabled(1)
					&& toggleView.getSelectedPosition() == 1) {
				toggleView.setSelectedPosition(0);
			}
			if (!toggleView.isPositionEnabled(2)
					&& toggleView.getSelectedPosition() == 2) {
				toggleView.setSelectedPosition(0);
			}
		}

		// The filter button shows only when there are at least two filters; with zero or one there
		// is nothing to choose, and the label is the selected filter's text when one is set.
		if (webViewInterface.getWebState().getFilters() != null
				&& webViewInterface.getWebState().getFilters().size() >= 2) {
			filterButton.setVisibility(View.VISIBLE);
			filterDivider.setVisibility(View.VISIBLE);

			if (webViewInterface.getWebState().getSelectedFilter() != null) {
				filterButton.setText(webViewInterface.getWebState()
						.getSelectedFilter().getText());
			}
		} else {
			filterButton.setVisibility(View.GONE);
			filterDivider.setVisibility(View.GONE);
		}

		// Hide the fit divider when the layer toggle is gone
		if (pdfFitButton.getVisibility() == View.VISIBLE
				&& toggleView.getVisibility() == View.GONE)
			fitDivider.setVisibility(View.GONE);

		// This will handle not showing the division if layer toggle is also gone
		if (filterButton.getVisibility() == View.VISIBLE
				&& toggleView.getVisibility() == View.GONE)
			filterDivider.setVisibility(View.GONE);

		// The divider after the navigation buttons shows only when at least one of filter, layer
		// toggle or fit button is visible.
		if (filterButton.getVisibility() == View.GONE
				&& toggleView.getVisibility() == View.GONE
				&& pdfFitButton.getVisibility() == View.GONE)
			backDivider.setVisibility(View.GONE);
		else
			backDivider.setVisibility(View.VISIBLE);

		// These branches apply only when the layout contains toolbar_phone_wrapper. The toolbar
		// row hides when all three optional controls are gone, and in landscape also when only the
		// fit button remains.
		if (filterButton.getVisibility() == View.GONE
				&& toggleView.getVisibility() == View.GONE
				&& pdfFitButton.getVisibility() == View.GONE
				&& toolbarWrapper != null) {

			toolbar.setVisibility(View.GONE);
		} else if (toggleView.getVisibility() == View.GONE
				&& filterButton.getVisibility() == View.GONE
				&& toolbarWrapper != null
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbar.setVisibility(View.GONE);
		} else {
			toolbar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cycles 1 to 2 to 3 and back to 1; any other input gives 3.
	 */
	private int getNextPdfFit(int currentFit) {
		int nextState = 3;
		switch (currentFit) {
		case 1:
			nextState = 2;
			break;
		case 2:
			nextState = 3;
			break;
		case 3:
			nextState = 1;
			break;
		}
		return nextState;
	}

	/**
	 * Linear search for the layer number; an empty array gives false.
	 */
	private static boolean isLayer(int[] list, int layer) {
		boolean isLayer = false;
		for (int l : list) {
			if (l == layer) {
				isLayer = true;
				break;
			}
		}
		return isLayer;
	}

	@Override
	public void onValueChanged(int newPosition) {
		WebState ws = webViewInterface.getWebState();

		switch (newPosition) {
		case 1:
			ws.setSelectedLayer(2);
			break;
		case 2:
			ws.setSelectedLayer(3);
			break;
		default:
			ws.setSelectedLayer(1);
			break;
		}
	}

	public boolean isToolbarVisible() {
		return isToolbarVisible;
	}

	/**
	 * The flag is stored first. The animation and the web view resize happen only if a fragment
	 * tagged "toolbar" exists and has a view; otherwise only the flag changes. The animation runs
	 * on this fragment's rootView.
	 */
	public void setToolbarVisibility(boolean isToolbarVisible) {
		this.isToolbarVisible = isToolbarVisible;

		ToolbarFragment oldToolbarFragment = (ToolbarFragment) getActivity()
				.getSupportFragmentManager().findFragmentByTag("toolbar");

		if (oldToolbarFragment != null && oldToolbarFragment.getView() != null) {
			if (isToolbarVisible) {
				Animation mySlideUpAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.toolbar_show);
				rootView.startAnimation(mySlideUpAnimation);
				this.isToolbarVisible = true;
			} else {
				Animation mySlideDownAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.toolbar_hide);
				rootView.startAnimation(mySlideDownAnimation);
			}

			thumbnailInterface
					.resizeWebViewForToolbarVisibility(isToolbarVisible);
		}
	}

	class ToolbarGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Returning true keeps the rest of the gesture coming only while the toolbar is shown or
		 * the touch started at the bottom edge, so a hidden toolbar ignores other touches.
		 */
		@Override
		public boolean onDown(MotionEvent event) {
			// determine if down was near the bottom edge of the screen
			lastDownWasBezel = event.getRawY() > screenHeight - bezelMargin;

			return isToolbarVisible() || lastDownWasBezel;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			// A fling counts only when vertical speed beats horizontal speed and exceeds 400
			// pixels per second. Downward hides from anywhere; upward shows only after a bezel
			// down while hidden. For example, velocityY 600 with velocityX 100 hides the toolbar.
			boolean consumed = true;
			if (velocityY > 0 && Math.abs(velocityY) > Math.abs(velocityX)
					&& Math.abs(velocityY) > 400) {
				// fling downwards (hide)
				setToolbarVisibility(false);
			} else if (lastDownWasBezel && velocityY < 0
					&& Math.abs(velocityY) > Math.abs(velocityX)
					&& Math.abs(velocityY) > 400
					&& !isToolbarVisible()) {
				// fling upwards (show)
				setToolbarVisibility(true);
			} else {
				consumed = false;
			}

			return consumed;
		}
	}

}
