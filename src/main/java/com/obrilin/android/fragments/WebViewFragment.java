/*
 * Hosts a web view that shows manual content and connects it to the hosting activity through
 * WebViewInterface, which supplies the JavaScript bridge, the shared WebState and custom-view
 * handling. onActivityCreated exposes the bridge to the page as "bridge" and installs a client
 * that, after each page load, calls the page's setupDisplay function with zoom, anchor, filter and
 * PDF values read from WebState. It then picks what to show: saved instance state, the manual and
 * section already in WebState, an externally opened anchor, or the home screen. The options menu
 * adds a search box that stacks a SearchFragment and a bookmark toggle backed by the bookmarks
 * content provider.
 */
package com.obrilin.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;
import android.widget.Toast;

import com.obrilin.android.db.BookmarksContract;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.managers.WebState;
import com.obrilin.android.resources.Config;
import com.obrilin.android.view.ObservableWebView;
import com.obrilin.docunet.R;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewFragment extends Fragment {

	private WebViewInterface webViewInterface;
	private ObservableWebView webView;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
	 */
	private static final String WEBVIEW_MANUAL = "webviewManual";
	private static final String WEBVIEW_SECTION = "webviewSection";
	private View rootView;
	private SearchView searchView;
	/**
	 * Kept from onAttach for the isPdf checks in onPageFinished.
	 */
	private Activity mActivity;
	Logger log = LoggerFactory.getLogger(WebViewFragment.class);

	/**
	 * Relative to the common directory; onActivityCreated loads the home screen only if this file
	 * exists there.
	 */
	public static final String homeScreenUrl = "mobilebranding/clientHomeScreen.html";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is non-null only when this same instance builds its view a second time; it is
		// then detached from its old parent and reused.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_webview, container, false);
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
		webView = (ObservableWebView) rootView.findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		// Needed for the bridge and for the setupDisplay call injected after each page load.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// Pinch zoom stays available, but the on-screen zoom buttons are hidden.
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setAppCacheEnabled(true);
		if (savedInstanceState != null) {
			// Restores the history that onSaveInstanceState stored through saveState.
			webView.restoreState(savedInstanceState);
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		try {
			webViewInterface = (WebViewInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ManualsWebViewInterface");
		}
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
	}

	@SuppressLint("AddJavascriptInterface")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registered before anything is loaded below, so the first page can already reach the
		// bridge.
		webView.addJavascriptInterface(webViewInterface.getJSInterface(), "bridge");

		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				WebState state = webViewInterface.getWebState();
				DocunetJSInterface bridge = webViewInterface.getJSInterface();
				Manual manual = state.getCurrentManual();

				// The home screen is recognised by a substring of its URL, and gets a fixed 100%
				// zoom below.
				boolean displayingHomeScreen = url.contains("clientHomeScreen");

				// Sentinels fill unknown values: the string "(null)" for no anchor or filter and
				// -1 for non-PDF fit state or no search. For example, a non-PDF page with no
				// anchor, search or filter yields setupDisplay('<zoom>', false, '(null)', -1, -1,
				// <layer>, '(null)', false, -1, true).
				String javascript = String.format("setupDisplay('%s', %s, '%s', %d, %d, %d, '%s', %s, %d, true);",
						displayingHomeScreen ? "100%" : Config.getInstance().getZoomLevel(),
						"false",
						state.getLoadAnchor() == null ? "(null)" : state.getLoadAnchor(),
						bridge.isSearchRequest() ? 0 : -1,
						(manual != null && manual.isPdf(mActivity)) ? state.getPdfFitState().getValue() : -1,
						state.getSelectedLayer(),
						state.getSelectedFilter() != null ? state.getSelectedFilter().getKey() : "(null)",
						(manual != null && manual.isPdf(mActivity)) ? "true" : "false",
						-1);

				// Wrapping the call in a function and loading it as a javascript: URL runs it
				// inside the page just loaded.
				webView.loadUrl("javascript:(function() {" + javascript + "})()");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e("WebView", "Webview error: " + errorCode + " with description: " + description);
				// Only a missing file is reported to the user; every other error is just logged.
				if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
					Toast.makeText(getActivity(), R.string.manual_missingsection, Toast.LENGTH_LONG).show();
				}
			}
		};

		WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				webViewInterface.showCustomView(view, callback);
			}

			@Override
			public void onHideCustomView() {
				webViewInterface.hideCustomView();
			}

			@ Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Page console output goes to the error log whatever its level.
				log.error(consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}

		};


		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		
		File homeScreenFile = new File(FileManager.getCommonDirectory(getActivity().getApplicationContext()), WebViewFragment.homeScreenUrl);
		log.error(homeScreenFile.getAbsolutePath());
		// Saved instance state wins. Otherwise the manual and section already held in WebState are
		// reopened, then an externally opened anchor, then the home screen if the branding file
		// exists. If none apply, the view is left empty.
		if (savedInstanceState != null) {
			Manual manual = savedInstanceState.getParcelable(WEBVIEW_MANUAL);
			TocSection section = savedInstanceState.getParcelable(WEBVIEW_SECTION);

			// WebState must hold this web view before restoreState runs against it.
			webViewInterface.getWebState().setWebView(webView);

			if (manual != null) {
				webViewInterface.restoreState(section, manual, false);
			} else {
				webView.goHome();
			}
		} else if (webViewInterface.getWebState().getCurrentManual() != null &&
				webViewInterface.getWebState().getCurrentVisibleSection() != null) {
			webViewInterface.restoreState(webViewInterface.getWebState().getCurrentVisibleSection(),
					webViewInterface.getWebState().getCurrentManual(), true);
		} else if (webViewInterface.getWebState().getExternallyOpenedAnchor() != null) {
			webView.loadAnchor(webViewInterface.getWebState().getExternallyOpenedAnchor(), 
					webViewInterface.getWebState().getCurrentManual());
		} else if (!homeScreenFile.exists()) {
			log.error("Branding Is Not Downloaded");
		} else {
			webView.goHome();	
		}

		// set up for webstate
		webViewInterface.setWebView(webView);
	}

	@Override
	public void onPause() {
		super.onPause();
		// pauseTimers affects every web view in the process, not only this one, and onResume
		// resumes them.
		webView.onPause();
		webView.pauseTimers();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
		webView.resumeTimers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manual, menu);
        // Assign the search query listener
        MenuItem searchItem = menu.findItem(R.id.manual_menu_search);
        // The search item's action view is a SearchView; iconifiedByDefault false keeps the text
        // field shown.
        searchView =
                (SearchView)menu.findItem(R.id.manual_menu_search).getActionView();
        searchView.setIconifiedByDefault(false);
        // Prefills the box from the shared search query, which onQueryTextChange keeps current on
        // every keystroke.
        searchView.setQuery(Config.getInstance().getSearchQuery().getQuery(), false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchForString(query);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				Config.getInstance().getSearchQuery().setQuery(newText);
				// Returning false leaves the SearchView's own handling of the change in place.
				return false;
			}
		});
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;

			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the search item removes any open search results.
				manualButtonPressed();
				return true;
			}
		});
        super.onCreateOptionsMenu(menu, inflater);
    }
	public void searchForString(String string) {
		webViewInterface.getJSInterface().setDisplayingSearch(true);

		SearchFragment sf = SearchFragment.newInstance(string);
		// Adds the results over the manual frame under the back-stack name "search", which
		// manualButtonPressed pops inclusively; no animation is used when the entry underneath
		// returns.
		getFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.enter_from_top, R.anim.exit_to_top, 0, R.anim.exit_to_top)
			.add(R.id.manual_frame, sf, "searchFrag")
			.addToBackStack("search")
			.commit();
	}

	public void manualButtonPressed() {
		webViewInterface.getJSInterface().setDisplayingSearch(false);
		// Pops the "search" entry together with every entry above it.
		getFragmentManager().popBackStack("search", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem bookmarkItem = menu.findItem(R.id.menu_bookmark);
		// Re-evaluated on each menu preparation; bookmarkButtonPressed invalidates the menu to
		// trigger it.
		bookmarkItem.setVisible(webViewInterface.shouldShowBookmark());
		if (webViewInterface.isCurrentSectionBookmarked()) {
			bookmarkItem.setIcon(R.drawable.ic_action_bookmark_active);
		} else {
			bookmarkItem.setIcon(R.drawable.ic_action_bookmark);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			case R.id.menu_bookmark:
				bookmarkButtonPressed();
				break;
			default:
				// Unhandled items return false so other menu handlers can process them.
				res = false;
				break;
		}
		return res;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		WebState webState = webViewInterface.getWebState();
		if (webState.getCurrentManual() != null) {
			outState.putParcelable(WEBVIEW_MANUAL, webState.getCurrentManual());
		}
		if (webState.getCurrentVisibleSection() != null) {
			outState.putParcelable(WEBVIEW_SECTION, webState.getCurrentVisibleSection());
		}
		// Saves the web view held by WebState, which onCreateView restores on recreation.
		webState.getWebView().saveState(outState);
	}

	/**
	 * Toggles the current section's bookmark: an unbookmarked section gets a naming dialog, a
	 * bookmarked one has its row deleted.
	 */
	private void bookmarkButtonPressed() {
		if (!webViewInterface.isCurrentSectionBookmarked()) {
			EditBookmarkFragment bookmarkName = EditBookmarkFragment.newInstance(webViewInterface, 0L);
			bookmarkName.show(getFragmentManager(), "bookmark_new");
		} else {
			String where = "anchor = ?";
			// The stored anchor value joins manual code, revision id and section anchor with
			// commas; for example code "M1", revision 7 and anchor "s3" give "M1,7,s3".
			String[] args = new String[]{webViewInterface.getWebState().getCurrentManual().getCode() + ","
					+ webViewInterface.getWebState().getCurrentManual().getRevisionId() + "," +
					webViewInterface.getWebState().getCurrentVisibleSection().getAnchor()};
			getActivity().getContentResolver().delete(BookmarksContract.BookmarkRow.CONTENT_URI, where, args);
		}
		// Makes the menu prepare again so the bookmark icon follows isCurrentSectionBookmarked.
		getActivity().supportInvalidateOptionsMenu();
	}

}
