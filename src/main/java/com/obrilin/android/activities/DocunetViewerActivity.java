/*
 * Main manual-browsing screen: two action-bar tabs paired with a navigation pager, a search box,
 * and a pane that shows manual pages in place on a tablet or hands off to ManualActivity on a
 * phone. The injected WebState is the shared record of the current manual, visible section,
 * filters and web view, and most callbacks here read or update it. Startup checks the licence with
 * LicenseService, whose reply arrives on endPointHandler and may start UpdateCheckService, while a
 * local broadcast receiver and Otto bus events re-check updates and refresh the menu. onCreate
 * registers with the bus and the broadcast manager, and onDestroy undoes both.
 */
package com.obrilin.android.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.obrilin.android.VAManualActivity;
import com.obrilin.android.adapters.ManualPagerAdapter;
import com.obrilin.android.adapters.SearchResultsAdapter;
import com.obrilin.android.animation.FadeAnimations;
import com.obrilin.android.db.BookmarksContract;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.db.Result;
import com.obrilin.android.db.ShowLessResult;
import com.obrilin.android.db.ShowMoreResult;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.events.ManualEvents;
import com.obrilin.android.events.SearchEvent;
import com.obrilin.android.events.TocEvents;
import com.obrilin.android.events.WebViewEvents;
import com.obrilin.android.events.manual.DeleteManualEvent;
import com.obrilin.android.events.manual.InstallUpdateEvent;
import com.obrilin.android.events.updates.UpdateFoundEvent;
import com.obrilin.android.fragments.DeleteManualDialogFragment;
import com.obrilin.android.fragments.EditBookmarkFragment;
import com.obrilin.android.fragments.SearchFragment;
import com.obrilin.android.fragments.ThumbnailsFragment;
import com.obrilin.android.fragments.UpdatesFragment;
import com.obrilin.android.interfaces.BookmarksInterface;
import com.obrilin.android.interfaces.BrowseManualsInterface;
import com.obrilin.android.interfaces.ManualSwipeInterface;
import com.obrilin.android.interfaces.SearchInterface;
import com.obrilin.android.interfaces.ThumbnailInterface;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.android.listeners.ManualSwipeListener;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.managers.WebState;
import com.obrilin.android.providers.ManualSearchProvider;
import com.obrilin.android.resources.Config;
import com.obrilin.android.resources.SearchQuery;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.services.LicenseService;
import com.obrilin.android.services.UpdateCheckService;
import com.obrilin.android.tasks.SearchTask;
import com.obrilin.android.view.ObservableWebView;
import com.obrilin.docunet.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class DocunetViewerActivity extends VAManualActivity implements BookmarksInterface, BrowseManualsInterface, ManualSwipeInterface, SearchInterface, ThumbnailInterface, WebViewInterface {

	/**
	 * The inject adapter assigns these package-visible fields directly; onCreate calls
	 * docunetJSInterface and bus right away, so they must be set by then.
	 */
	@Inject WebState webState;
	@Inject DocunetJSInterface docunetJSInterface;
	@Inject SharedPreferences.Editor editor;
	@Inject Bus bus;
	@Inject TocDataSource tocDataSource;
	
	private ActionBar actionBar;
	/**
	 * The last submitted query; null means no search is on screen. It is saved and restored under
	 * the key "searchString", and getIntentSearchString and onRestart read it.
	 */
	private String searchString;

	private SearchView searchView;

	/**
	 * A LinkedHashMap keeps manuals in the order results were added; setSearchResults swaps in a
	 * whole new map.
	 */
	private Map<Manual, List<Result>> searchResults;
	private SearchResultsAdapter searchAdapter;

	/**
	 * Navigation pager whose pages line up with the two action-bar tabs by index.
	 */
	private ViewPager mViewPager;

	private EditBookmarkFragment editBookmarkFragment;

	private View mCustomView;

	/**
	 * Container for a full-screen view from the web chrome client; it is looked up from the
	 * layout, and the show and hide methods do nothing when it is absent.
	 */
	private FrameLayout mTarget;

	/**
	 * Set together with mCustomView in showCustomView and called back in hideCustomView.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;

	/**
	 * Set only when the layout has webview_pager. It is held on the middle page (1) so that a
	 * swipe either way can be seen, acted on, and then reset.
	 */
	private ViewPager manualPager;

	private boolean registeredReceiver = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// registeredReceiver stops this instance registering mReceiver twice. It is never reset;
		// onDestroy unregisters the receiver. Only in-process broadcasts with this action reach it.
		if (!registeredReceiver) {

			IntentFilter mStatusFilter = new IntentFilter("com.obrilin.android.BROADCAST.STATUS");
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
					mReceiver,
					mStatusFilter);


			registeredReceiver = true;
		}
		// Config is loaded before checkAuth because checkAuth reads the app id from it.
		Config.getInstance().loadConfig(getApplicationContext());


		checkAuth();

		setContentView(R.layout.activity_main);

		docunetJSInterface.registerOnBus();
		bus.register(this);

		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);

		searchResults = new LinkedHashMap<Manual, List<Result>>();
		searchAdapter = new SearchResultsAdapter(searchResults, this);

		mTarget = (FrameLayout) findViewById(R.id.webview_target);

	
		// The pager adapter's titles for pages 0 and 1 label the two tabs added below, so tab
		// index and page index agree.
		ListTypePagerAdapter mNavigationPagerAdapter = new ListTypePagerAdapter(
				getSupportFragmentManager(), this);

		mViewPager = (ViewPager) findViewById(R.id.manual_pager);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Selecting a tab moves the pager, and the page-change listener below selects the tab, so
		// the two stay in step whichever one the user touches.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				mViewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

				if (tab.getPosition() == 0) {
					//Make sure we return to manual list as the root of the fragment
					returnToManualListFragment();
				}
			}
		};

		actionBar.addTab(actionBar.newTab()
				.setText(mNavigationPagerAdapter.getPageTitle(0))

				.setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab()
				.setText(mNavigationPagerAdapter.getPageTitle(1))
				.setTabListener(tabListener));

		mViewPager.setAdapter(mNavigationPagerAdapter);
		//Change tab when swipe
		mViewPager
		.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		if (findViewById(R.id.webview_pager) != null) {

			manualPager = (ViewPager) findViewById(R.id.webview_pager);
			// setCurrentItem(1, false) jumps to the middle page without animation before the swipe
			// listener is attached.
			manualPager.setAdapter(new ManualPagerAdapter(
					getSupportFragmentManager(), webState));
			manualPager.setCurrentItem(1, false);
			manualPager.setOnPageChangeListener(new ManualSwipeListener(webState, manualPager, this));
		}

		// The restored query lets getIntentSearchString refill the search box when the menu is
		// prepared.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("searchString")) {
				searchString = savedInstanceState.getString("searchString");
			}

		}
	}

	/**
	 * Pops back to and including the first back-stack entry, which removes every stacked fragment
	 * and leaves the root list; with an empty stack nothing changes. On a phone it also forgets
	 * the current manual and resets the title.
	 */
	private void returnToManualListFragment() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack(
					getSupportFragmentManager()
					.getBackStackEntryAt(0)
					.getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);

			//If a phone, set the navigation to root level:
			if (!isTablet()) {
				webState.setCurrentManual(null);
				actionBar.setTitle(R.string.app_name);
				actionBar.setSubtitle(null);
			}
		}
	}

	@Override
	public void onAttachFragment(Fragment f) {
		super.onAttachFragment(f);
		// A bookmark dialog restored with the screen is the one finishEditBookmark dismisses.
		if (f instanceof EditBookmarkFragment) {
			editBookmarkFragment = (EditBookmarkFragment) f;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.manuals, menu);

		// The query text comes from Config's shared SearchQuery, so whatever was typed appears
		// again when the menu is rebuilt.
		searchView = (SearchView) menu.findItem(R.id.menu_search)
				.getActionView();
		searchView.setIconifiedByDefault(false);

		searchView.setQuery(Config.getInstance().getSearchQuery().getQuery(), false);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String s) {
				searchForString(s);
				searchString = s;
				searchView.clearFocus();
				return true; // handled it
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Each edit is written to the shared query; returning false leaves the
				// SearchView's default handling in place.
				Config.getInstance().getSearchQuery().setQuery(s);
				return false;
			}
		});

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		searchItem
		.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// Collapsing the search item closes the search screen; returning true allows the
				// collapse.
				manualButtonPressed();
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.menu_settings:
				Intent i = new Intent(this, SettingsActivity.class);
				startActivity(i);
				break;
			case android.R.id.home:
				// On a tablet the home button has no effect here.
				if (!isTablet()) {
					returnToManualListFragment();
				}
				break;
			case R.id.menu_update:
				openUpdatesButtonPressed();
				break;
			case R.id.menu_info:
				openClientPage();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_search);
		SearchView searchView = (SearchView) item.getActionView();
		MenuItem updateItem = menu.findItem(R.id.menu_update);
		// With 0 pending updates the plain title is used; with 3, the plural resource is given 3
		// both as quantity and as format argument.
		int updateCount = UpdateStatusManager.getInstance(getApplicationContext()).getUpdatesCount();
		if (updateCount == 0) {
			updateItem.setTitle(R.string.tab_updates);
		} else {

			updateItem.setTitle(
					getResources().getQuantityString(R.plurals.tab_updates_quantity, updateCount, updateCount));
		}

		// When a search is active, the search item opens with its query shown; clearFocus keeps
		// the keyboard from popping up.
		if (getIntentSearchString() != null) {
			item.expandActionView();
			searchView.setQuery(getIntentSearchString(), false);
			searchView.clearFocus();
		}

		if (isTablet()) {
			MenuItem help = menu.findItem(R.id.menu_info);
			help.setVisible(false);

		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * With a non-empty app id, LicenseService is started with a Messenger so its answer reaches
	 * endPointHandler; with none, the user is sent to WebAuthenticatorActivity.
	 */
	public void checkAuth() {

		if (Config.getInstance().getAppId() != null && Config.getInstance().getAppId().length() != 0) {

			//Authenticate the app with the selected endpoint, checking for updates if successful:
			Intent i = new Intent(getApplicationContext(), LicenseService.class);
			Messenger messenger = new Messenger(endPointHandler);
			i.putExtra("MESSENGER", messenger);

			startService(i);
		} else {
			
			Intent webAuthIntent = new Intent(getApplicationContext(),
					WebAuthenticatorActivity.class);
			startActivity(webAuthIntent);

		}
	}

	/**
	 * Only a reply whose arg1 equals 101 takes the success path; any other value sends the user to
	 * authenticate again.
	 */
	private Handler endPointHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {


			if (msg.arg1 != 101) {
				Intent webAuthIntent = new Intent(getApplicationContext(),
						WebAuthenticatorActivity.class);
				startActivity(webAuthIntent);
			} else {
				// The server string in msg.obj is stored in Config before the update check service
				// starts.
				Config.getInstance().setUpdateServer((String) msg.obj);

				//Now begin the check for updates service:
				Intent updateIntent = new Intent(getApplicationContext(),
						UpdateCheckService.class);
				startService(updateIntent);

			}

		}
	};



	@Override
	protected void onRestart() {
		super.onRestart();

		// If this is a phone and we have gone back to the manual pane, open the current section:

		if (!isTablet()) {
			// The TOC stack is rebuilt only when no search is open, the notices fragment is
			// hidden, and both a section and a manual are known.
			if (searchString == null && !webState.isNoticesFragmentVisible()) {

				if (webState.getCurrentVisibleSection() != null && webState.getCurrentManual() != null) {

					TocEvents.loadTocStack(webState.getCurrentVisibleSection(), webState.getCurrentManual(), this, getSupportFragmentManager());
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Support for opening manuals from an intent:

		Intent i = getIntent();

		// getIntent() returns the launching intent, so an ACTION_SEARCH intent repeats its search
		// on every resume. The search waits for the pager's layout, which creates the Manuals tab
		// and so manual_list_frame; on a first start that comes after onResume.
		if (Intent.ACTION_SEARCH.equals(i.getAction())) {
			// getIntent() still returns the launch intent here, so the query is read each time;
			// posting the search defers it until after the pager's pending layout.
			final String query = i.getStringExtra(SearchManager.QUERY);
			mViewPager.post(new Runnable() {
				@Override
				public void run() {
					searchForString(query);
				}
			});
		} else if (Intent.ACTION_VIEW.equals(i.getAction())) {
			// The link is handled once, so coming back to this screen does not open it again.
			i.setAction(null);
			// The manual code is the URI's last path segment and the anchor is its fragment: a
			// link ending in /ABC#s1 gives code ABC and anchor s1.
			String manualCode = i.getData()
					.getLastPathSegment();
			String anchor = i.getData().getFragment();

			//Now make sure we have the manual:
			MasterDataSource db = new MasterDataSource(this);
			db.open();
			// The database is opened only for this one lookup and closed before the result is
			// used.
			Manual manual = db.getCurrentlyActiveManualForCode(manualCode);
			db.close();

			if (manual == null) {
				Toast.makeText(this, R.string.manual_notinstalled,
						Toast.LENGTH_LONG).show();
				webState.setExternallyOpenedAnchor(null);
			} else {
				//Make sure we've got the anchor:

				String filename = tocDataSource.getFilenameForAnchorOnManual(anchor, manual);

				if (filename == null) {
					Toast.makeText(this, R.string.manual_missingsection,
							Toast.LENGTH_LONG).show();
					webState.setExternallyOpenedAnchor(null);
				} else {

					//Both manual and anchor are valid; the section last read is dropped so the
					//web view opens the link's anchor:
					webState.setCurrentManual(manual);
					webState.setCurrentVisibleSection(null);
					webState.setCurrentVisibleAnchor(anchor);
					webState.setExternallyOpenedAnchor(anchor);

					if (!isTablet()) {

						Intent manualIntent = new Intent(this, ManualActivity.class);
						startActivity(manualIntent);

					}
				}

			}

		} else {
			// Any other launch action clears a previously opened external anchor.
			webState.setExternallyOpenedAnchor(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Undoes the registrations made in onCreate.
		docunetJSInterface.unregisterOnBus();
		bus.unregister(this);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Nothing is saved when no search is on screen, so a restore leaves searchString null.
		if (searchString != null) {
			outState.putString("searchString", searchString);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public SearchResultsAdapter getSearchAdapter() {
		return searchAdapter;
	}

	@Override
	public void setSearchResults(Map<Manual, List<Result>> searchResults,
			Manual fullManual) {
		this.searchResults = searchResults;
		searchAdapter.setResultMap(searchResults);
	}

	@Override
	public void onBackPressed() {
		// The count is read before any pop; a count of 1 means the pop this press causes will
		// empty the stack, so the title is reset ahead of it. On page 1 the press only returns the
		// pager to page 0.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			actionBar.setTitle(R.string.app_name);
			actionBar.setSubtitle(null);
		}

		if (mViewPager.getCurrentItem() == 1) {
			mViewPager.setCurrentItem(0, true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Ends the search: clears the stored query, tells the JS interface search is off, and pops the
	 * back stack through the entry named "search".
	 */
	public void manualButtonPressed() {
		searchString = null;
		docunetJSInterface.setDisplayingSearch(false);
		getSupportFragmentManager().popBackStack("search",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void openUpdatesButtonPressed() {
		Intent i = new Intent(this, UpdatesActivity.class);
		startActivity(i);
	}

	/**
	 * Clears the current manual and section, then shows the home page in the tablet's web view or
	 * starts ManualActivity with no extras on a phone.
	 */
	private void openClientPage() {
		webState.setCurrentManual(null);
		webState.setCurrentVisibleSection(null);

		if (isTablet()) {
			webState.getWebView().goHome();
		} else {

			Intent i =new Intent(this, ManualActivity.class);
			startActivity(i);
		}

	}

	/**
	 * Lays the search fragment over manual_list_frame under the tag "searchFrag" and back-stack
	 * name "search", which setSearchResultCount and manualButtonPressed rely on. Pop-enter uses 0,
	 * so no animation runs when the screen below comes back.
	 */
	public void searchForString(String string) {
		docunetJSInterface.setDisplayingSearch(true);
		SearchFragment f = SearchFragment.newInstance(string);

		getSupportFragmentManager()
		.beginTransaction()
		.setCustomAnimations(R.anim.enter_from_top,
				R.anim.exit_to_top, 0, R.anim.exit_to_top)
		.add(R.id.manual_list_frame, f, "searchFrag")
		.addToBackStack("search").commit();
	}

	/**
	 * Records the query as a recent suggestion, then hands it to a SearchTask built with this
	 * activity.
	 */
	@Override
	public void searchFromApp(SearchQuery query) {
		// The authority and mode must match the suggestions provider's configuration. A null
		// second line suits a one-line mode.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				this,
				"com.obrilin.android.providers.ManualSearchProvider",
				ManualSearchProvider.MODE);

		suggestions.saveRecentQuery(query.getQuery(), null);

		SearchTask searchTask = new SearchTask(this);
		searchTask.execute(query);
	}

	@Override
	public void onManualSelected(Manual manual) {

		// A manual whose update is queued or running cannot be opened; the user gets a toast
		// instead.
		if (!UpdateStatusManager.getInstance(this).isUpdateQueuedOrRunning(manual.getUniqueKey())) {
			updateActivityForManual(manual);
			ManualEvents.loadToc(manual, getSupportFragmentManager());
			// The menu is rebuilt so its items reflect the newly selected manual.
			supportInvalidateOptionsMenu();

			if (isTablet()) {
				ObservableWebView wb = (ObservableWebView) findViewById(R.id.webView);
				wb.loadManualFirstPage(manual);
			}
		} else {
			Toast.makeText(this, R.string.manual_updating, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onManualLongClick(Manual manual) {
		// A long press offers deletion through a dialog tagged "deleteManual".
		DeleteManualDialogFragment dF = DeleteManualDialogFragment.newInstance(manual);
		dF.show(getSupportFragmentManager(), "deleteManual");
	}

	@Override
	public void sectionSelected(TocSection section, Manual manual) {
		// A tablet opens the section in place; a phone passes the manual and section to
		// ManualActivity as extras.
		if (isTablet()) {
			browseSection(section, manual);
			ObservableWebView wb = (ObservableWebView) findViewById(R.id.webView);
			wb.loadSection(section, manual);
		} else {

			Intent intent = new Intent(this, ManualActivity.class);
			intent.putExtra("manual", manual);
			intent.putExtra("section", section);
			startActivity(intent);
		}
	}

	@Override
	public void browseSection(TocSection section, Manual manual) {

		// The manual is recorded in every case, but a deeper TOC level is pushed only for sections
		// with children.
		this.webState.setCurrentManual(manual);
		
		if (section.hasChildren()) {

			TocEvents.loadToc(section, manual, getSupportFragmentManager());
		}
		//Always update the filters just to make sure they are ready
		this.webState.setFilters(tocDataSource.getFiltersForManual(manual));
	}

	@Override
	public void upButtonPressed() {
		// popBackStack is asynchronous, so the count read next is still the count before this pop;
		// 1 means the last entry is leaving.
		getSupportFragmentManager().popBackStack();

		//If we are closing the last back, reset the title
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			actionBar.setTitle(R.string.app_name);
			actionBar.setSubtitle(null);
		}
	}

	@Override
	public void openAnchorOnFile(String anchor, String filename) {
		// A tablet loads the anchor into its web view; a phone passes manual, file and anchor to
		// ManualActivity.
		if (isTablet()) {
			webState.getWebView().loadAnchor(anchor, filename, webState.getCurrentManual());
		} else {
			Intent intent = new Intent(this, ManualActivity.class);
			intent.putExtra("manual", webState.getCurrentManual());
			intent.putExtra("spec_filename", filename);
			intent.putExtra("spec_anchor", anchor);
			startActivity(intent);
		}


	}

	/**
	 * Otto calls the three subscribers on update events; each rebuilds both the framework and
	 * support options menus so the update count in the title is current.
	 */
	@Subscribe
	public void foundUpdates(UpdateFoundEvent event) {

		this.invalidateOptionsMenu();
		supportInvalidateOptionsMenu();
	}

	@Subscribe
	public void updateInstalled(InstallUpdateEvent event) {
		supportInvalidateOptionsMenu();
		invalidateOptionsMenu();
	}

	@Subscribe
	public void updateDeleted(DeleteManualEvent event) {
		invalidateOptionsMenu();
		supportInvalidateOptionsMenu();
	}

	  /**
	   * On each status broadcast the updates check is started again, unless a fragment tagged
	   * "updates" is currently present.
	   */
	  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {


				UpdatesFragment f = (UpdatesFragment)getSupportFragmentManager().findFragmentByTag("updates");

				if (f == null) {
					checkForUpdates();
				}

		        
		    }
		  }; 
		  
		  /**
		   * With an app id, the check service starts only when UpdateStatusManager reports that
		   * earlier updates have completed; with none, authentication is shown instead.
		   */
		  private void checkForUpdates() {
		  
				if (Config.getInstance().getAppId() != null && Config.getInstance().getAppId().length() != 0) {

					if (UpdateStatusManager.getInstance(getApplicationContext()).completedUpdates()) {

						//Now begin the check for updates service:
						Intent updateIntent = new Intent(getApplicationContext(),
								UpdateCheckService.class);
						startService(updateIntent);
						
					}

				
				} else {
					Intent webAuthIntent = new Intent(getApplicationContext(),
							WebAuthenticatorActivity.class);
					startActivity(webAuthIntent);
				}
				
		  }


	@Override
	public void restoreState(TocSection section, Manual manual, boolean updateWebview) {


		// The web view is reloaded only when asked: the given section, or the manual's first page
		// if no section is given.
		if (manual != null && updateWebview) {
			if (section != null) {
				ObservableWebView wb = (ObservableWebView) findViewById(R.id.webView);
				wb.loadSection(section, manual);

			} else {
				ObservableWebView wb = (ObservableWebView) findViewById(R.id.webView);
				wb.loadManualFirstPage(manual);
			}
		}

		// updateActivityForManual runs for any manual given, whatever updateWebview is.
		if (manual != null) {
			updateActivityForManual(manual);
		}
	}

	/**
	 * A non-empty submitted query takes priority over the launch intent. For example, searchString
	 * "" with an ACTION_SEARCH intent returns the intent's query; with any other action it returns
	 * null.
	 */
	@Override
	public String getIntentSearchString() {
		Intent i = getIntent();

		if (searchString != null && !searchString.equals("")) {
			return searchString;
		} else if (Intent.ACTION_SEARCH.equals(i.getAction())) {

			return i.getStringExtra(SearchManager.QUERY);

		}

		return null;
	}


	@Override
	public DocunetJSInterface getJSInterface() {
		return docunetJSInterface;
	}

	@Override
	public WebState getWebState() {
		return webState;
	}

	@Override
	public Manual getCurrentManual() {
		return webState.getCurrentManual();
	}

	@Override
	public void setCurrentManual(Manual manual) {
		// Filters follow the manual, so they change together.
		this.webState.setCurrentManual(manual);
		this.webState.setFilters(tocDataSource.getFiltersForManual(manual));
	}

	@Override
	public void pageLoaded() {
		supportInvalidateOptionsMenu();
	}


	@Override
	public void setWebView(ObservableWebView webView) {
		webState.setWebView(webView);

	}


	@Override
	public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {

		// The view is added, the container shown and raised above its siblings, so it covers the
		// rest of the screen.
		if (mTarget != null) {
			customViewCallback = callback;

			mTarget.addView(view);

			mCustomView = view;
			mTarget.setVisibility(View.VISIBLE);

			mTarget.bringToFront();
		}
	}

	@Override
	public void hideCustomView() {
		// Only acts when a custom view is showing. It removes the view, hides the container, then
		// tells the callback the view is gone.
		if (mTarget != null && mCustomView != null) {
			mCustomView.setVisibility(View.GONE);
			mTarget.removeView(mCustomView);
			mCustomView = null;
			mTarget.setVisibility(View.GONE);
			customViewCallback.onCustomViewHidden();
		}
	}

	@Override
	public void resizeWebViewForToolbarVisibility(boolean visible) {
	}

	/**
	 * Several searches can be stacked; a tag lookup finds the search fragment most recently added.
	 */
	@Override
	public void setSearchResultCount(int result, int total) {
		// Each search adds its screen over the last: the views are those of the one on top.
		View searchScreen = getSupportFragmentManager().findFragmentByTag("searchFrag").getView();
		TextView tv = (TextView) searchScreen.findViewById(R.id.result_count);
		ImageButton up = (ImageButton) searchScreen.findViewById(R.id.result_up);
		ImageButton down = (ImageButton) searchScreen.findViewById(R.id.result_down);

		//Sanity check in case total not set properly
		if (total < result) {
			total = result;
		}

		if (tv != null) {

			// A zero total blanks the text and disables the arrows. The arrows are changed only
			// when the count view exists.
			if (total != 0) {
				tv.setText(result + "/" + total);
				tv.setEnabled(true);
				up.setEnabled(true);
				down.setEnabled(true);
			} else {
				tv.setText("");
				tv.setEnabled(false);
				up.setEnabled(false);
				down.setEnabled(false);
			}
		}
	}

	/**
	 * "Show more" reruns the shared query with no result limit for that row's manual, "show less"
	 * removes that exception, and any other row opens its result.
	 */
	@Override
	public void searchResultSelected(int position) {
		if (searchAdapter.getItem(position) != null) {

			if (searchAdapter.getItem(position) instanceof ShowMoreResult) {
				SearchQuery query = Config.getInstance().getSearchQuery();
				query.setManualWithNoLimit(searchAdapter
						.getManualForPosition(position));
				searchFromApp(query);

			} else if (searchAdapter.getItem(position) instanceof ShowLessResult) {
				SearchQuery query = Config.getInstance().getSearchQuery();
				query.setManualWithNoLimit(null);
				searchFromApp(query);

			} else {
				
				// A tablet loads the result through SearchEvent; a phone sends the result and the
				// current query text to ManualActivity.
				if (isTablet()) {
					new SearchEvent(searchAdapter.getItem(position),
							this).load();
				} else {
					
					Intent intent = new Intent(this, ManualActivity.class);
					intent.putExtra("search_result", searchAdapter.getItem(position));
					intent.putExtra("search_term", Config.getInstance().getSearchQuery().getQuery());
					startActivity(intent);

			}

			}
		}
	}

	@Override
	public void loadSearchResult(File file, String anchor) {

		// Only a tablet has a web view here to load into.
		if (isTablet()) {
			WebViewEvents.loadFileAndAnchorIntoWebView(file,
					(ObservableWebView) findViewById(R.id.webView), anchor, false,
					true);
		}
	}

	@Override
	public void scrollToSearchLocation(int location) {
		ObservableWebView webView = (ObservableWebView) findViewById(R.id.webView);
		// The location is pasted into a javascript: URL, so 4 becomes javascript:(function()
		// {scrollToAndHighlightSearchLocation(4);})().
		String javascriptString = "scrollToAndHighlightSearchLocation("
				+ location + ");";
		webView.loadUrl("javascript:(function() {" + javascriptString + "})()");

	}

	/**
	 * Resolves a bookmark to a file. The anchor comes from the navigation data, falling back to
	 * the stored anchor. The file is looked up by that anchor, then by the stored anchor, then by
	 * page number.
	 */
	@Override
	public void openBookmark(Manual manual, String anchor,
			String navigationData, int pageNumber) {
		if (manual == null) {
			Toast.makeText(this, R.string.manual_notinstalled,
					Toast.LENGTH_LONG).show();

		} else {
			// Navigate to the manual
			TocSection toc = new TocSection();
			toc.setAnchor(anchor);
			try {

				String validAnchor = tocDataSource.getValidAnchorFromNavigationData(navigationData, manual);

				if (validAnchor == null) {
					validAnchor = anchor;
				}

				String filename = tocDataSource.getFilenameForAnchorOnManual(validAnchor, manual);

				// Double check:
				if (filename == null) {

					// Try each method to get the filename:

					filename = tocDataSource.getFilenameForAnchorOnManual(anchor, manual);

					if (filename == null) {

						filename = tocDataSource.getFilenameForPageNumber(manual, pageNumber);
					}
				}

				// Last ditch attempt:
				// Compare number we have versus pagenumber to see if they match:
				// (If they don't, take the pagenumber as the more likely option:)
				String filenameForPageNo = tocDataSource.getFilenameForPageNumber(manual, pageNumber);

				// For PDF manuals, a differing page-number file overrides the anchor-derived one.
				// With no file at all, the web view shows the missing-section message.
				if (filename != null && !filename.equalsIgnoreCase(filenameForPageNo)) {
					if (manual.isPdf(getApplicationContext())) {
						filename = filenameForPageNo;
					}
				}


				if (isTablet()) {

					// The anchor to scroll to is stored before the section is loaded, so loading
					// can pick it up.
					webState.setLoadAnchor(validAnchor);
					toc.setFilename(filename);

					updateActivityForManual(manual);
					webState.setCurrentVisibleSection(toc);
					ObservableWebView wv = (ObservableWebView) findViewById(R.id.webView);
					wv.loadSection(toc, manual);
				} else {
					Intent intent = new Intent(this, ManualActivity.class);
					intent.putExtra("manual", manual);
					intent.putExtra("spec_anchor", validAnchor);
					intent.putExtra("spec_filename", filename);
					startActivity(intent);

				}

			} catch (SQLiteCantOpenDatabaseException e) {

				Toast.makeText(this, R.string.manual_notinstalled,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void editBookmark(String title, long id) {
		// The reference is kept so finishEditBookmark and deleteBookmark can dismiss this dialog.
		editBookmarkFragment = EditBookmarkFragment.newInstance(title, id);
		editBookmarkFragment.show(getSupportFragmentManager(), "bookmark_edit");
	}

	@Override
	public void finishEditBookmark(String title, long id) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);

		// The row is addressed by appending its id to the content URI; id 7 targets CONTENT_URI/7,
		// and only the title column changes.
		getContentResolver().update(
				Uri.withAppendedPath(
						BookmarksContract.BookmarkRow.CONTENT_URI, "" + id),
				cv, null, null);

		editBookmarkFragment.dismiss();

	}

	@Override
	public void deleteBookmark(long id) {
		getContentResolver().delete(
				Uri.withAppendedPath(
						BookmarksContract.BookmarkRow.CONTENT_URI, "" + id),
				null, null);
		editBookmarkFragment.dismiss();
	}

	/**
	 * The anchor column is matched as "code,revision,anchor" and the manual column as the manual's
	 * title. PDF manuals must also match the navigation data and current page number. Any matching
	 * row counts as bookmarked.
	 */
	@Override
	public boolean isCurrentSectionBookmarked() {
		if (shouldShowBookmark()) {
			Manual currentManual = webState.getCurrentManual();
			String navigationData = WebViewEvents.buildNavigationDataForManual(currentManual, this);
			String[] projection = { "_id", "title",
					"manual", "anchor",
					"navigation_data", "page_offset" };

			//We have to check differently for a pdf:
			String selection = "";
			String[] selectionArgs = null;

			if (currentManual.isPdf(this)) {

				selection = "navigation_data = ? AND anchor = ? AND manual = ? AND page_offset = ?";

				selectionArgs = new String[] { navigationData,
						webState.getCurrentManual().getCode() + "," + webState.getCurrentManual().getRevisionId()
						+ "," + webState.getCurrentVisibleSection().getAnchor(), webState.getCurrentManual().getTitle(),
						String.valueOf(WebViewEvents.getCurrentPageNumber(webState.getWebView(), webState.getCurrentManual()))
				};



			} else {

				selection = "anchor = ? AND manual = ?";

				selectionArgs = new String[] {
						webState.getCurrentManual().getCode() + "," + webState.getCurrentManual().getRevisionId()+ "," + webState.getCurrentVisibleSection().getAnchor(),
						webState.getCurrentManual().getTitle() };
			}

			Cursor c = getContentResolver().query(BookmarksContract.BookmarkRow.CONTENT_URI,
					projection, selection, selectionArgs, null);
			// The cursor is closed before returning so it is not left open.
			boolean bookmarked = c.getCount() != 0;
			c.close();
			return bookmarked;
		}

		return false;
	}

	@Override
	public boolean shouldShowBookmark() {
		// shouldShowBookmark also gates isCurrentSectionBookmarked, so on a phone that method
		// always returns false.
		return webState != null
				&& webState.getCurrentVisibleSection() != null && webState.getCurrentManual() != null && isTablet();

	}

	/**
	 * Shared by manual selection, state restore and bookmark opening: records the manual, shows
	 * its title, and loads its filters.
	 */
	private void updateActivityForManual(Manual manual) {
		webState.setCurrentManual(manual);
		actionBar.setTitle(manual.getTitle());
		webState.setFilters(tocDataSource.getFiltersForManual(manual));
	}

	@Override
	public boolean isTablet() {

		// Read from a resource, so the answer comes from whichever resource set the device
		// configuration selects.
		return getResources().getBoolean(R.bool.is_tablet);
	}

	@Override
	public void selectPageAtIndex(int index) {

		// Opens the page at the given index of the current manual in the web view.
		WebViewEvents.openPage((ObservableWebView) findViewById(R.id.webView),
				webState.getCurrentManual(), index);

	}


	@Override
	public void toggleThumbnailVisibility() {

		// Fades the thumbnails fragment in or out when one tagged "thumbnails" is present.
		ThumbnailsFragment f = (ThumbnailsFragment) getSupportFragmentManager().findFragmentByTag("thumbnails");

		if (f != null) {
			FadeAnimations.fadeToggleView(f.getView(), true);
		}
	}

	/**
	 * Called by ManualSwipeListener. After moving the web view a page, the pager is set back to
	 * page 1 so the next swipe can be detected.
	 */
	@Override
	public void swipeToNext() {
		//Actually open the next page
		WebViewEvents.openNextPage(webState.getWebView(), webState.getCurrentManual());
		//Reset the manual pager to the middle position
		manualPager.setCurrentItem(1, false);
	}

	@Override
	public void swipeToPrevious() {
		//Actually open the previous page
		WebViewEvents.openPreviousPage(webState.getWebView(), webState.getCurrentManual());
		//Reset the manual pager to the middle position
		manualPager.setCurrentItem(1, false);
	}
}
