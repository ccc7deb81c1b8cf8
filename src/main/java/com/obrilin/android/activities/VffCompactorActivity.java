/*
 * Shows progress while VffCompactorService runs and opens SettingsActivity when it reports
 * completion. onCreate registers for the service's local broadcasts before starting it, so early
 * progress messages are received. The receiver stays registered until onDestroy, so messages also
 * arrive while the activity is paused.
 */
package com.obrilin.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.obrilin.android.services.VffCompactorService;
import com.obrilin.docunet.R;

public class VffCompactorActivity extends Activity
{
	private TextView textView;
	
	/**
	 * Each COMPACT broadcast shows the title that the service's static status reports as current;
	 * COMPLETE opens SettingsActivity without finishing this activity.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.obrilin.android.BROADCAST.COMPACT"))
			{
				textView.setText("Compacting " + VffCompactorService.VffCompactorStatus.getCurrentTitle());
			}
			if (intent.getAction().equals("com.obrilin.android.BROADCAST.COMPACT.COMPLETE"))
			{
				Intent next = new Intent(VffCompactorActivity.this, SettingsActivity.class);
				startActivity(next);
			}
		}
	};	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Register for receiving broadcast messages
		IntentFilter mStatusFilter = new IntentFilter("com.obrilin.android.BROADCAST.COMPACT");
		mStatusFilter.addAction("com.obrilin.android.BROADCAST.COMPACT.COMPLETE");	
		
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, mStatusFilter);		
		
		setContentView(R.layout.activity_compactor);
		
		textView = (TextView)findViewById(R.id.compacting_text);
		
		// The service is started last, once the receiver and textView are in place.
		Intent intent = new Intent(this, VffCompactorService.class);
		
		startService(intent);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
