/*
 * Runs scanning as a loop. scanTask starts a scan and reposts itself after the configured delay.
 * The scan-results broadcast then reaches scanReceiver, which passes the results through
 * scanCallback into ScanModel. onCreate registers the receiver before the first scan starts, and
 * onDestroy stops the loop and unregisters the receiver.
 */
package com.caldavio.wififofum;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caldavio.shared.IScanCallback;

import java.util.List;

/**
 * The launcher: lists the four screens, and while it lives scans every
 * Helpers.GetScanFrequencyInMillis, handing each scan's results to ScanModel.
 */
public class MainActivity extends ListActivity {
	/**
	 * SCREENS and ACTIVITIES are parallel arrays indexed by the tapped row, so they must keep the
	 * same length and order.
	 */
	private static final String[] SCREENS = { "Networks", "Radar", "Logging", "Nearby" };
	private static final Class<?>[] ACTIVITIES = { NetworksActivity.class, RadarActivity.class,
			LoggingActivity.class, NearbyAPActivity.class };

	private WifiManager wifiManager;
	private final Handler scanHandler = new Handler();

	private final IScanCallback scanCallback = new IScanCallback.Stub() {
		public void onScanResults(List<ScanResult> scanResults) {
			ScanModel.getInstance().scanResults.setValue(scanResults);
		}
	};

	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// This is a direct Java call on the Stub, not a binder call. The catch is needed
				// only because the method declares RemoteException.
				scanCallback.onScanResults(wifiManager.getScanResults());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private final Runnable scanTask = new Runnable() {
		public void run() {
			wifiManager.startScan();
			scanHandler.postDelayed(this, Helpers.GetScanFrequencyInMillis(MainActivity.this));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SCREENS));

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Running the task once starts the first scan at once. Each run schedules the next one, so
		// scanning repeats until onDestroy removes the callback.
		scanTask.run();

		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.community_contribute_key), true)) {
			// The preference defaults to true, so contribution is on unless the user has turned it
			// off.
			ContributeScans.createInstance(getApplicationContext());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, ACTIVITIES[position]));
	}

	@Override
	protected void onDestroy() {
		scanHandler.removeCallbacks(scanTask);
		unregisterReceiver(scanReceiver);
		super.onDestroy();
	}
}
