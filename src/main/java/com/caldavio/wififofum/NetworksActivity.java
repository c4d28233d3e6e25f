/*
 * Lists nearby access points from the shared scan model, keeping only those that pass the user's
 * filter, and lets the user connect to one. Tapping a row opens a detail dialog. Its Connect
 * button calls connectToNetwork, which picks one of three paths. It reuses a saved configuration
 * with the same quoted SSID, asks for a password when the network is secured, or builds an open
 * configuration. associateToWiFiConfiguration then adds the configuration if needed and enables
 * it. An options menu item flips a shared preference between signal bars ("1") and RSSI ("2") and
 * rebuilds the list so the rows redraw in the new mode.
 */
package com.caldavio.wififofum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.caldavio.shared.ScanResultUtil;

import java.util.ArrayList;
import java.util.List;

public class NetworksActivity extends ListActivity implements ScanModelListener {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getListView().setTextFilterEnabled(true);

		// Registered until onDestroy, so every model update rebuilds this list.
		ScanModel.getInstance().addModelListener(this);
	}

	@Override
	protected void onDestroy() {
		ScanModel.getInstance().removeModelListener(this);
		super.onDestroy();
	}

	@Override
	public void modelChanged(ScanModel model) {
		// Builds a new list holding only the results for which Helpers.APMeetsUserFilter returns
		// true. A null result list leaves that list empty, so the screen shows no rows instead of
		// failing.
		List<ScanResult> results = model.scanResults.getValue();
		List<ScanResult> filteredRes = new ArrayList<ScanResult>();
		if (results != null) {
			for (ScanResult sr : results) {
				if (Helpers.APMeetsUserFilter(this, sr)) {
					filteredRes.add(sr);
				}
			}
		}

		// A new adapter is made on every update. ScanResultsAdapter reads the signal preference
		// while drawing each row, so rebuilding here is what makes a preference change show up.
		ScanResultsAdapter adapter = new ScanResultsAdapter(getListView()
				.getContext(), filteredRes);

		setListAdapter(adapter);

		getListView().setTextFilterEnabled(true);
	}

	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		}

		return dialog;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The item comes from the adapter, not the model, so the position indexes the list
		// actually shown.
		final ScanResult sr = (ScanResult) l.getAdapter().getItem(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The detail dialog lists the four fields of this one result in its own ListView, through
		// ScanResultAdapter.
		final ScanResultAdapter adapter = new ScanResultAdapter(this, sr);
		final ListView lv = new ListView(this);
		lv.setAdapter(adapter);
		builder.setView(lv);

		// Not cancelable, so the back key does not close the dialog; only Connect or Cancel does.
		builder.setTitle("Access Point")
				.setCancelable(false)
				.setPositiveButton("Connect",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								connectToNetwork(sr);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		final AlertDialog dialog = builder.create();

		dialog.show();

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Asks for a password, then builds and associates a configuration from it. The EditText is
	 * read inside the click handler, so it holds whatever was typed at the moment Connect is
	 * pressed, even if that is empty.
	 */
	public void connectWithPassword(ScanResult sr) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater
				.inflate(R.layout.passworddialog, null);

		// The parameter is not final, so a final copy is made for the anonymous listener to
		// capture.
		final ScanResult srFinal = sr;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout).setPositiveButton("Connect",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						final EditText pass = (EditText) layout
								.findViewById(R.id.password);
						String password = pass.getText().toString();

						WifiConfiguration config = ScanResultUtil
								.getWiFiConfiguration(srFinal, password);
						associateToWiFiConfiguration(config);
					}
				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create();

		builder.show();
	}

	public void connectToNetwork(ScanResult sr) {
		final WifiManager wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		final List<WifiConfiguration> networks = wifiManager
				.getConfiguredNetworks();
		WifiConfiguration foundConfig = null;
		if (networks != null) {
			for (WifiConfiguration config : networks) {
				// Saved configurations keep the SSID wrapped in double quotes, so the scanned SSID
				// is quoted before comparing. For example, a scanned Home matches a saved "Home"
				// with quotes. Only the first match is used.
				if (config.SSID.equals("\"" + sr.SSID + "\"")) {
					foundConfig = config;
					break;
				}
			}
		}

		// No saved match leads to two cases: a secured network goes through the password dialog,
		// and an open one is associated at once with an empty password.
		if (foundConfig == null) {
			if (ScanResultUtil.hasSecurity(sr)) {
				connectWithPassword(sr);
			} else {
				associateToWiFiConfiguration(ScanResultUtil.getWiFiConfiguration(sr, ""));
			}
		} else {
			associateToWiFiConfiguration(foundConfig);
		}
	}

	/**
	 * Looks for a saved network whose SSID equals wc.SSID exactly and reuses its id. Otherwise it
	 * adds wc, and addNetwork returns -1 when that fails. It shows a toast and returns true only
	 * when enableNetwork reports success.
	 */
	private boolean associateToWiFiConfiguration(WifiConfiguration wc) {
		
		final WifiManager wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		final List<WifiConfiguration> networks = wifiManager
				.getConfiguredNetworks();
		
		boolean addConfig = true;
		// -1 is the same value addNetwork returns on failure, so a single check covers both a
		// failed add and the case with no id.
		int networkid = -1;
		if (networks != null) {
			for (WifiConfiguration config : networks) {
				if (config.SSID.equals(wc.SSID)) {
					addConfig = false;
					networkid = config.networkId;
					break;
				}
			}
		}
		if (addConfig) {
			networkid = wifiManager.addNetwork(wc);
		}
		if (networkid != -1) {
			// Passing true asks WifiManager to disable the other configured networks, so the
			// device tries only this one.
			if (wifiManager.enableNetwork(networkid, true)) {
				Toast.makeText(getBaseContext(), "Connected", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		}
		
		Toast.makeText(getBaseContext(), "Could not connect", Toast.LENGTH_SHORT)
				.show();

		return false;
	}

	protected void onResume() {
		super.onResume();
		
		// Fills the list straight from the model each time the screen comes back to the front.
		List<ScanResult> results = ScanModel.getInstance().scanResults.getValue();
		ScanResultsAdapter adapter = new ScanResultsAdapter(getListView()
				.getContext(), results);

		setListAdapter(adapter);

		getListView().setTextFilterEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The value "2" means show the numeric level. Anything else, including the default "1",
		// means signal bars. matches requires the whole string to be "2".
		boolean showDecibels = sp.getString(getString(R.string.signal_options_key), "1").matches("2");
		
		// The label names the mode the item switches to, not the current one.
		if (showDecibels) {
			menu.add(0, Constants.MENU_SHOW_DB_ON_OFF, 0, "Show signal bars")
			.setIcon(R.drawable.airporticon);
		} else {
			menu.add(0, Constants.MENU_SHOW_DB_ON_OFF, 0, "Show RSSI")
			.setIcon(R.drawable.decibels);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Constants.MENU_SHOW_DB_ON_OFF:
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			//where were we
			String option = sp.getString(getString(R.string.signal_options_key), "1");
			// Read before the toggle, so the new label below is the opposite of the old mode.
			boolean showDecibels = option.matches("2");
			//update it
			if (option.matches("1")) {
				option = "2";
			} else {
				option = "1";
			} 
			//save it
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(getString(R.string.signal_options_key),  option);
		    editor.commit();
		    
		    //repaint
		    if (showDecibels) {
				item.setTitle("Show RSSI").setIcon(R.drawable.decibels);
			} else {
				item.setTitle("Show signal bars").setIcon(R.drawable.airporticon);
			}
		    // Rebuilds the adapter so every row is drawn again with the saved mode.
		    modelChanged(ScanModel.getInstance());
		    
		    //menu is handled
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
 
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Called before the menu is shown; only the icon is refreshed here, while the title is
		// changed in onOptionsItemSelected.
		boolean showDecibels = sp.getString(getString(R.string.signal_options_key), "1").matches("2");
    	//Menu item label/icon
    	MenuItem mi = menu.findItem(Constants.MENU_SHOW_DB_ON_OFF);
		if (showDecibels) {
			mi.setIcon(R.drawable.airporticon);
		} else {
			mi.setIcon(R.drawable.decibels);
		}
    	
    	//do system
        return super.onPrepareOptionsMenu(menu);
    }       
}
