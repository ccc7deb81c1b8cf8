/*
 * Shows the list of available manual updates and lets the user queue, cancel or filter their
 * downloads. All queue and status state lives in the shared UpdateStatusManager singleton, fetched
 * lazily. This activity adds updates to that manager and starts ManualUpdateService or
 * UpdateCheckService, then redraws UpdatesAdapter and the "updates" fragment as progress comes
 * back. Progress arrives in two ways: local broadcasts, received only between onResume and
 * onPause, and Otto bus events, subscribed from onCreate until onDestroy. onCreate uses the
 * injected bus and application right after super.onCreate, so they must already be set by then.
 */
package com.obrilin.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.obrilin.android.VAApplication;
import com.obrilin.android.VAFragmentActivity;
import com.obrilin.android.adapters.UpdatesAdapter;
import com.obrilin.android.domain.ManualUpdate;
import com.obrilin.android.events.manual.DeleteManualEvent;
import com.obrilin.android.events.updates.UpdateFoundEvent;
import com.obrilin.android.fragments.UpdateFilterDialogFragment;
import com.obrilin.android.fragments.UpdatesFragment;
import com.obrilin.android.resources.Config;
import com.obrilin.android.resources.UpdateStatus;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.services.ManualUpdateService;
import com.obrilin.android.services.UpdateCheckService;
import com.obrilin.android.utils.Constants;
import com.obrilin.docunet.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class UpdatesActivity extends VAFragmentActivity implements UpdatesFragment.OnUpdateSelectedListener, UpdateFilterDialogFragment.UpdateFilterInterface
{
	@Inject
	VAApplication application;
	
	@Inject
	ConnectivityManager cm;

	@Inject
	Bus bus;
	
	private UpdateStatusManager updateStatusManager;
	
	UpdatesAdapter updatesAdapter;	
	
	/**
	 * Minimum gap in milliseconds between list redraws caused by progress broadcasts.
	 */
	private final static long uiUpdateInterval = 100;

	/**
	 * Time of the last throttled redraw; starting at zero lets the first progress broadcast redraw
	 * at once.
	 */
	private long lastUIUpdateTime = 0;
	
	/**
	 * Tracks whether mReceiver is registered, so onResume and onPause each register or unregister
	 * it at most once.
	 */
	private boolean registeredReceiver = false;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.obrilin.android.BROADCAST"))
			{
				// Throttles progress redraws: if the last redraw was at 1000 ms, a broadcast at
				// 1050 ms is skipped (50 is not over 100), while one at 1101 ms redraws and
				// becomes the new reference time.
				if(System.currentTimeMillis() - lastUIUpdateTime > uiUpdateInterval)
				{
					updatesAdapter.notifyDataSetChanged();
					lastUIUpdateTime = System.currentTimeMillis();
				}
			}
			else if (intent.getAction().equals("com.obrilin.android.BROADCAST.STATUS"))
			{
				// Status broadcasts always redraw; once the manager reports all updates complete,
				// they also refresh the fragment and hide its cancel-all item.
				if(getUpdateStatusManager().completedUpdates())
				{
					UpdatesFragment f = (UpdatesFragment)getSupportFragmentManager().findFragmentByTag("updates");
					
					if(f != null)
					{
						f.refresh();
						f.hideCancelAllItem();
					}
				}
				
				updatesAdapter.notifyDataSetChanged();
				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Passes null rather than savedInstanceState, so nothing saved from a previous instance is
		// handed to the base class.
		super.onCreate(null);
		
		// Enables the @Subscribe handlers foundUpdates and updateDeleted; onDestroy undoes this.
		bus.register(this);
		
		setContentView(R.layout.activity_updates);
		
		//Enable Back Button in Action Bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Must come after setContentView, because populateLastUpdatedDate looks up a view from
		// that layout.
		updatesAdapter = new UpdatesAdapter(application.getApplicationContext());
		updatesAdapter.checkUpdates();
		updatesAdapter.notifyDataSetChanged();
		populateLastUpdatedDate();
	}
	
	/**
	 * A row is either a ManualUpdate or a String group header. Tapping an update acts on it
	 * through handleUpdate. Tapping a header queues each update in that group that has no status
	 * yet and matches the selected filter. When offline nothing is queued, though
	 * checkNetworkActive still sets the status text.
	 */
	@Override
	public void onUpdateSelected(int position)
	{
		if (checkNetworkActive())
		{
			Object updateObject = getUpdateStatusManager().getFilteredList().get(position);
			
			if(updateObject instanceof ManualUpdate)
			{
				ManualUpdate update = (ManualUpdate)updateObject;
	
				handleUpdate(update);
			}
			else if(updateObject instanceof String)
			{
				// The header String is the key into the available-updates map for its group's
				// list.
				List<ManualUpdate> groupUpdates = getUpdateStatusManager().getAvailableUpdatesMap().get(updateObject);
				
				for(ManualUpdate update : groupUpdates)
				{
					UpdateStatus updateStatus = getUpdateStatusManager().getStatusMap().get(update.getUniqueKey());
					
					if(updateStatus == null)
					{	
						// The stored filter index picks a Constants.Filters value by ordinal.
						// MANDATORY queues only mandatory updates, OPTIONAL only those whose
						// isOptionalInstall is false, and ALL every one; a value without a case
						// queues nothing.
						switch(Constants.Filters.values()[getUpdateStatusManager().getSelectedFilter()])
						{
							case MANDATORY:
								if(update.isMandatory())
									downloadUpdate(update);
								break;
							case OPTIONAL:
								if(!update.isOptionalInstall())
									downloadUpdate(update);
								break;
							case ALL:
								downloadUpdate(update);
								break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts on the update according to its current status: no status queues it, WAITING removes it
	 * from the queue, and a lower status counts as downloading and cancels the current update.
	 * Install-started or later is left alone. WAITING is tested first, so a waiting update is
	 * dequeued rather than cancelled even if its value is below INSTALL_STARTED.
	 */
	private void handleUpdate(ManualUpdate manualUpdate)
	{
		UpdateStatus updateStatus = getUpdateStatusManager().getStatusMap().get(manualUpdate.getUniqueKey());
		if(updateStatus == null)
		{
			downloadUpdate(manualUpdate);
		}
		else if(updateStatus.getUpdateStatus() == Constants.MANUAL_UPDATE_STATUS_WAITING)
		{
			getUpdateStatusManager().removeUpdateFromQueue(manualUpdate);
			updatesAdapter.notifyDataSetChanged();
		}
		else if(updateStatus.getUpdateStatus() < Constants.MANUAL_UPDATE_STATUS_INSTALL_STARTED)//Update is downloading
		{
			//cancel the download
			getUpdateStatusManager().cancelCurrentUpdate();
			updatesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Without an app id, opens WebAuthenticatorActivity instead of checking. Otherwise a new check
	 * runs only when online and nothing is queued: status is cleared and reset, the list redrawn
	 * and UpdateCheckService started. In the other cases the fragment's refreshComplete is called
	 * at once, as foundUpdates would do after a check.
	 */
	@Override
	public void findAvailableUpdates()
	{
		if(Config.getInstance().getAppId() == null || Config.getInstance().getAppId().length() == 0)
		{
			Intent webAuthIntent = new Intent(getApplicationContext(), WebAuthenticatorActivity.class);
			startActivity(webAuthIntent);
		}
		else
		{

			if (checkNetworkActive() && !getUpdateStatusManager().updatesQueued())
			{
				getUpdateStatusManager().clearStatus();
				getUpdateStatusManager().reset();
				
				updatesAdapter.checkUpdates();
				updatesAdapter.notifyDataSetChanged();				
			
				Intent updateIntent = new Intent(this, UpdateCheckService.class);
				startService(updateIntent);
			}
			else
			{
				UpdatesFragment f = (UpdatesFragment)getSupportFragmentManager().findFragmentByTag("updates");
				
				if(f != null)
				{
					f.refreshComplete();
				}
			}
		}
	}
	
	/**
	 * Handles UpdateFoundEvent: restores the no-updates text, reloads and redraws the list,
	 * completes the fragment's refresh and shows the new last-updated time.
	 */
	@Subscribe
	public void foundUpdates(UpdateFoundEvent event)
	{
		((TextView)findViewById(R.id.update_noupdates)).setText(R.string.update_noupdates);
		updatesAdapter.checkUpdates();
		updatesAdapter.notifyDataSetChanged();				
		UpdatesFragment f = (UpdatesFragment)getSupportFragmentManager().findFragmentByTag("updates");
		
		if(f != null)
		{
			f.refreshComplete();
		}	
		
		populateLastUpdatedDate();
	}
	
	/**
	 * Online means an active network that is connected or connecting. As a side effect this sets
	 * the status text to no-connection or updating, even when the caller then does nothing.
	 */
	private boolean checkNetworkActive()
	{
		//Network checking
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		
		TextView tv = (TextView)findViewById(R.id.update_noupdates);
		
		if(!isConnected)
		{
			tv.setText(R.string.update_no_connection);
		}
		else
		{
			tv.setText(R.string.update_updating);
		}
		
		return isConnected;
	}
	
	/**
	 * Queues each ManualUpdate in the filtered list that has no status yet, skipping headers and
	 * updates already handled, then redraws once. Unlike onUpdateSelected, it makes no network
	 * check.
	 */
	@Override
	public void downloadAllUpdates()
	{
		for(Object updateObject : getUpdateStatusManager().getFilteredList())
		{
			if(updateObject instanceof ManualUpdate)
			{
				handleSingleUpdateFromAll((ManualUpdate)updateObject);
			}
		}
		
		updatesAdapter.notifyDataSetChanged();
	}
	
	private void handleSingleUpdateFromAll(ManualUpdate manualUpdate)
	{
		UpdateStatus updateStatus = getUpdateStatusManager().getStatusMap().get(manualUpdate.getUniqueKey());
		
		if(updateStatus == null)
		{
			downloadUpdate(manualUpdate);
		}
	}
	
	/**
	 * Only when the manager accepts the update (addUpdate returns true) is it marked WAITING, the
	 * cancel-all item shown and ManualUpdateService started; otherwise nothing changes.
	 */
	private void downloadUpdate(ManualUpdate update)
	{
		if(getUpdateStatusManager().addUpdate(update))
		{				
			UpdatesFragment f = (UpdatesFragment)getSupportFragmentManager().findFragmentByTag("updates");
			
			if(f != null)
			{
				f.showCancelAllItem();
			}				
			
			UpdateStatus updateStatus = new UpdateStatus(update.getUniqueKey());
			updateStatus.setUpdateStatus(Constants.MANUAL_UPDATE_STATUS_WAITING);
			
			getUpdateStatusManager().statusUpdate(updateStatus);
			
			Intent updateIntent = new Intent(this, ManualUpdateService.class);
			startService(updateIntent);
		}
	}

	/**
	 * If the manager reports everything complete after cancelling, a new availability check
	 * starts; otherwise only the list is redrawn.
	 */
	@Override
	public void cancelAllUpdates()
	{
		getUpdateStatusManager().cancelAll();
		
		if(getUpdateStatusManager().completedUpdates())
		{
			findAvailableUpdates();
		}
		else
		{
			updatesAdapter.notifyDataSetChanged();			
		}
	}
	
	@Override
	public void chooseFilter()
	{
		UpdateFilterDialogFragment filterDialog = new UpdateFilterDialogFragment();
		filterDialog.setFilterType(getUpdateStatusManager().getSelectedFilter());
		filterDialog.show(getSupportFragmentManager(), "filter");
	}

	@Override
	public boolean shouldShowCancelOption()
	{
		return getUpdateStatusManager().updatesQueued();
	}

	/**
	 * Group headers count too, since the filtered list holds both headers and updates.
	 */
	@Override
	public boolean isUpdatesAvailable()
	{
		return getUpdateStatusManager().getFilteredList().size() > 0;
	}

	@Override
	public ListAdapter getUpdateAdapter()
	{
		return updatesAdapter;
	}

	/**
	 * Stores the index that onUpdateSelected later maps to Constants.Filters by ordinal, then
	 * reloads the list for it.
	 */
	@Override
	public void filterOptionSelected(int index)
	{
		getUpdateStatusManager().setSelectedFilter(index);
		updatesAdapter.checkUpdates();
		updatesAdapter.notifyDataSetChanged();
	}	
	
	@Override
	protected void onDestroy()
	{
		bus.unregister(this);
		super.onDestroy();
	}
	
	/**
	 * Listens to progress and status broadcasts only while in the foreground; the flag stops a
	 * repeated onResume from registering twice.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(!registeredReceiver)
		{
			//Register for receiving broadcast messages
			IntentFilter mStatusFilter = new IntentFilter("com.obrilin.android.BROADCAST");
			mStatusFilter.addAction("com.obrilin.android.BROADCAST.STATUS");		

			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, mStatusFilter);
			registeredReceiver = true;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if(registeredReceiver)
		{
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
			registeredReceiver = false;
		}
	}
	
	/**
	 * Fetched on first use rather than in a field initializer, because application is null until
	 * injected.
	 */
	private UpdateStatusManager getUpdateStatusManager()
	{
		if(updateStatusManager == null)
		{
			updateStatusManager = UpdateStatusManager.getInstance(application.getApplicationContext());
		}
		
		return updateStatusManager;
	}

	/**
	 * Handles DeleteManualEvent in the same way as a status broadcast.
	 */
	@Subscribe
	public void updateDeleted(DeleteManualEvent event)
	{
		if(getUpdateStatusManager().completedUpdates())
		{
			UpdatesFragment f = (UpdatesFragment)getSupportFragmentManager().findFragmentByTag("updates");
			
			if(f != null)
			{
				f.refresh();
				f.hideCancelAllItem();
			}
		}		

		updatesAdapter.notifyDataSetChanged();			
	}
	
	/**
	 * Formats the time as 24-hour HH:mm followed by the locale's medium date, so 2:05 pm shows as
	 * "Last updated: 14:05, " plus the date. A stored value of zero or less leaves the text as it
	 * was.
	 */
	public void populateLastUpdatedDate()
	{
		TextView tv = ((TextView)findViewById(R.id.update_date));
		
		long lastUpdatedDate = getUpdateStatusManager().getLastUpdateDate();
		
		if(lastUpdatedDate > 0)
		{		
			Date date = new Date(lastUpdatedDate);
			String dateString =  DateFormat.getMediumDateFormat(this).format(date);
			
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
			String timeString = sdfTime.format(date);

			tv.setText("Last updated: " + timeString + ", " + dateString);
		}
	}
}
