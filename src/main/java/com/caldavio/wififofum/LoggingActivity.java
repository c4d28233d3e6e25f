/*
 * Records Wi-Fi scan results, tagged with the current location, into a war-driving log while a
 * toggle is on, and lists the stored log files so they can be deleted or sent. Scan results arrive
 * through the shared ScanModel listener. A result is kept only when the latest GPS or network fix
 * is accurate enough and the helper filter accepts it. Location updates start in onResume and stop
 * in onPause, and each fix also refreshes the accuracy label. Turning the toggle on checks Wi-Fi
 * and GPS and takes a partial wake lock; turning it off releases the lock and writes the collected
 * results to file.
 */
package com.caldavio.wififofum;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldavio.shared.LocationUtil;
import com.caldavio.shared.WiFiUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoggingActivity extends Activity implements ScanModelListener,
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		LocationListener,
		LocationSource.OnLocationChangedListener
{
	private static String TAG = "LoggingActivity";
	private ToggleButton loggingToggle;
	private IWarDrivingLog log;
	private ListView listView;
	private String[] logFiles;
	private FileObserver fileObserver;
	private Handler reloadLogListHandler;
	private PowerManager.WakeLock wakeLock;
	private LocationManager locationManager;
	private LocationSource.OnLocationChangedListener listener;
	private Location currentLocation = null;
	private Location lastRefreshLocation = null;
	private boolean showingEnableDialog;
	private boolean refreshing;
	private GoogleMap map;

	/**
	 * Accuracy limit in metres. It is passed to LocationUtil.isAccurate before logging and also
	 * sets the label suffix: a 42.4 m fix shows "42 m", while a 150 m fix shows "150 m (Too Low)".
	 */
	private float MIN_ACCURACY = 100;
	private static String ACCURACY_TOO_LOW = "Location Accuracy: N/A (Too Low)";
	private static final DecimalFormat ACCURACY_FORMAT = new DecimalFormat( "0" );

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loggingview);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off so scans keep being
		// logged. It is taken when logging starts and released when logging stops or in onDestroy.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		loggingToggle = (ToggleButton)findViewById(R.id.ToggleButton01);
        loggingToggle.setOnClickListener(this);

	    listView = (ListView)findViewById(R.id.LogsListView);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);

		//Create a handler that we can use to reload the log file list async
		reloadLogListHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				reloadLogList();
			}
		};

		// The log must exist before reloadLogList and the FileObserver run, because both read from
		// it.
		log = new WarDrivingLogDB();
		reloadLogList();


		//FileObserver will tell us when files change in our log folder
		//so that we can update the list of log files automatically if needed.
		fileObserver = new FileObserver(log.getStoragePath())
		{
		  @Override
		  public void onEvent(int event, String path)
		  {
			  // Only MODIFY events trigger a reload. A delete made through the dialog reloads the
			  // list itself for this reason.
			  if(event == FileObserver.MODIFY) //When a file is modified use that as a trigger to reload
			  {
				  reloadLogListHandler.sendEmptyMessage(0);
			  }
		  }
		};

		// The listener is removed again in onDestroy. Without that, the ScanModel singleton would
		// keep calling into a destroyed activity.
		ScanModel.getInstance().addModelListener(this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	public void onResume()
	{
		// Watching is paired with stopWatching in onPause, so the list only reloads while the
		// activity is in the foreground.
		fileObserver.startWatching();
		activate(this);
	    super.onResume();
	}

	@Override
	public void onPause()
	{
		fileObserver.stopWatching();
		deactivate();
		super.onPause();
	}

	/**
	 * GPS updates come with no minimum time and a minimum of 10 m movement. Network updates come
	 * at most every 10000 ms with no distance limit. Each provider is registered only if it exists
	 * and coarse location permission is granted, and both deliver to onLocationChanged.
	 */
	public void activate(LocationSource.OnLocationChangedListener listener) {
		this.listener = listener;
		LocationProvider usingProvider = locationManager.getProvider( LocationManager.GPS_PROVIDER );
		if (usingProvider != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(
					usingProvider.getName(), 0, 10, this );
		}
		LocationProvider usingProvider2 = locationManager.getProvider( LocationManager.NETWORK_PROVIDER );
		if (usingProvider2 != null
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 10000, 0, this );
		}
	}

	/**
	 * One removeUpdates call unregisters this listener from both providers at once.
	 */
	public void deactivate() {
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(this);
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Holds the latest fix from either provider; modelChanged reads it to tag scan results.
		currentLocation = location;
		updateLocationAccuracyLabel(location);
	}

	public void reloadLogList()
	{
		try
		{
			String[] logs = log.getLogs();
			String[] orderedFiles = new String[logs.length];
			// newest log first
			for (int i = 0; i < logs.length; i++) {
				orderedFiles[logs.length - 1 - i] = logs[i];
			}
			// logFiles keeps the same order as the adapter, so onItemClick can index it by list
			// position. If anything fails, the error is logged and the previous list stays on
			// screen.
			logFiles = orderedFiles;
			ListAdapter adapter = new LogAdapter(this, logFiles );
			listView.setAdapter(adapter);
		}
		catch(Exception ex)
		{
			Log.d("error", "error");
		}
	}

	@Override
	public void modelChanged(ScanModel model)
	{
		if(loggingToggle.isChecked())
		{
			List<ScanResult> scans = model.scanResults.getValue();
			// Copying the fix into a local variable means every result in this batch is tagged
			// with the same location.
			Location loc = currentLocation;

			//Only save WAPs when the ToggleButton says we should
			//and only if the location is accurate enough
			if (LocationUtil.isAccurate(loc, MIN_ACCURACY)) {
				for (ScanResult sr : scans) {
					if (Helpers.APMeetsUserFilterWithLocation(this, sr, loc)) {
						log.addScanResult(sr, loc);
					}
				}
				// The count label only updates when the fix was accurate enough to log.
				TextView apsseen = (TextView) findViewById(R.id.TextView03);
				apsseen.setText("APs Collected: " + log.getAPsSeen());
			}
		}
	}

	/**
	 * Builds a chooser of Delete, Send and Cancel. The dialog's item index follows the order in
	 * which they are added to options: 0 deletes, 1 sends, 2 does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Create an alert action chooser
		final List<HashMap<String, Object>> options = new ArrayList<>();
		HashMap<String, Object> item1 = new HashMap<>();
		item1.put("Text", "Delete");
		item1.put("Icon", R.drawable.delete);
		HashMap<String, Object> item2 = new HashMap<>();
		item2.put("Text", "Send");
		item2.put("Icon", R.drawable.attachment);
		HashMap<String, Object> item3 = new HashMap<>();
		item3.put("Text", "Cancel");
		item3.put("Icon", android.R.drawable.ic_menu_close_clear_cancel);
		HashMap<String, Object> item4 = new HashMap<>();
		item4.put("Text", "Nearify");
		item4.put("Icon", R.drawable.globe);

		options.add(item1);
		options.add(item2);
		options.add(item3);

		// These are final so the dialog callbacks can still use them after this method returns.
		final String path = log.getStoragePath();
		final String file = logFiles[position];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ListAdapter adapter = new IconAdapter(this,options);
		final Context activity = this;
		builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch(item)
				{
					case 0: //Delete Item
					{
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setTitle("Delete File").setCancelable(false)
								.setMessage("Are you sure you would like to delete this file?")
								.setPositiveButton("Confirm", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// The list is reloaded directly because deleting a file
										// does not raise the MODIFY event the FileObserver listens
										// for.
										String fullFilename = path + "/" + file;
										File f = new File(fullFilename);
										f.delete();
										reloadLogList();
										dialog.cancel();
									}
								}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.cancel();
									}
								});
					AlertDialog d = b.create();
					d.show();
					} break;
					case 1: //Send Item
					{
						String fullFilename = path + "/" + file;
						String itemParts[] = file.split("_");
						String s = itemParts[0] + "_" + itemParts[1] + "_" + itemParts[3];
						Intent msg = new Intent(Intent.ACTION_SEND);
						msg.setType("text/plain");
						msg.putExtra(Intent.EXTRA_TEXT, "Your WiFiFoFum log is attached. You can use Google Earth to view it.");
						msg.putExtra(Intent.EXTRA_SUBJECT, "Android WiFiFoFum Log");
						msg.putExtra("sms_body", "sms body");
						msg.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fullFilename));
						msg.setType("text/plain");
						startActivity(Intent.createChooser(msg, "Send"));
					} break;
					case 2: //Cancel Item
						break;
					default:
						break;
				}
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * A missing fix, a fix with no accuracy, or one that LocationUtil.isOld rejects shows the
	 * too-low text. Otherwise the accuracy is shown in whole metres, with "(Too Low)" added when
	 * it is at least MIN_ACCURACY; exactly 100 m shows "100 m (Too Low)".
	 */
	private void updateLocationAccuracyLabel(Location location ) {
		TextView tvAccuracy = (TextView)findViewById(R.id.TextView01);

		if( location == null || !location.hasAccuracy() ) {
			tvAccuracy.setText( ACCURACY_TOO_LOW );
		} else if (LocationUtil.isOld(location)) {
			tvAccuracy.setText( ACCURACY_TOO_LOW );
		} else {
			if (location.getAccuracy() < MIN_ACCURACY) {
				tvAccuracy.setText( "Location Accuracy: " +
						ACCURACY_FORMAT.format( location.getAccuracy() ) + " m" );
			} else {
				tvAccuracy.setText( "Location Accuracy: " +
						ACCURACY_FORMAT.format( location.getAccuracy() ) + " m (Too Low)" );
			}

		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		//status can be...
		// OUT_OF_SERVICE ( accuracy shown as too low )
		// TEMPORARILY_UNAVAILABLE ( accuracy shown as too low )
		// AVAILABLE ( just update accuracy )
		TextView tvAccuracy = (TextView)findViewById(R.id.TextView01);
		// Status values other than these three leave the label unchanged.
		switch( status ) {
			case LocationProvider.OUT_OF_SERVICE: {
				tvAccuracy.setText( ACCURACY_TOO_LOW );
				break;
			}
			case LocationProvider.TEMPORARILY_UNAVAILABLE: {
				tvAccuracy.setText( ACCURACY_TOO_LOW );
				break;
			}
			case LocationProvider.AVAILABLE: {
				updateLocationAccuracyLabel( currentLocation );
				break;
			}
		}
	}

	public void onClick(View v) {
		// Perform action on clicks
		switch(v.getId())
		{
			case R.id.ToggleButton01:
				// A checked state here means the user has just switched logging on.
				if(loggingToggle.isChecked())
				{
					boolean proceed = true;

					LocationManager locationManager =
							(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					// Both checks always run, so the Wi-Fi and GPS alerts can both appear. If
					// either fails, the toggle is reset to off and no wake lock is taken.
					if (!wifi.isWifiEnabled()) {
						WiFiUtil.createWiFiDisabledAlert(this);
						proceed = false;
					}
					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						LocationUtil.createGpsDisabledAlert(this);
						proceed = false;
					}
					if (proceed) {
						wakeLock.acquire();
					} else {
						loggingToggle.setChecked(false);
					}
				}
				else
				{
					// A reference-counted wake lock throws when it is released without being held,
					// which is possible when start was refused.
					if( wakeLock.isHeld() ) {
						wakeLock.release();
					}
					// The count label is refreshed only when writing the file reports success.
					if (log.writeResultsToFile()) {
						TextView apsseen = (TextView) findViewById(R.id.TextView03);
						apsseen.setText("APs Collected: " + log.getAPsSeen());
					}
				}
				break;
		}
	}
	/**
	 * This undoes what onCreate and onClick set up: the model listener, the location updates, and
	 * a wake lock still held if the activity is destroyed while logging.
	 */
	@Override
	protected void onDestroy() {
		ScanModel.getInstance().removeModelListener(this);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(this);
		}
		if( wakeLock.isHeld() ) {
			wakeLock.release();
		}
		super.onDestroy();
	}
}
