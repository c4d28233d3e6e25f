/*
 * Builds one row per scan result for the networks list. Each row shows the SSID, the BSSID, a lock
 * or open icon, the channel and the signal. The signal appears either as the raw level or as a bar
 * icon, depending on the shared preference that the networks screen toggles. Rows for the
 * connected network are white. The list passed to the constructor backs the adapter.
 */
package com.caldavio.wififofum;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldavio.shared.ScanResultUtil;

import java.util.List;

public class ScanResultsAdapter extends ArrayAdapter<ScanResult> {

	SharedPreferences settings;
	WifiManager wifiManager;

	public ScanResultsAdapter(Context context, List<ScanResult> items) {
		super(context, R.layout.scanresultrow, items);

		settings = context.getSharedPreferences("NetworksPrefs",
				Context.MODE_PRIVATE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) super.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.scanresultrow, null);
		}
		
		ScanResult sr = getItem(position);
		

		int color = Color.LTGRAY;
		// Rows whose SSID matches the current connection are white, others light gray. The
		// connection's SSID comes in double quotes since Android 4.2.
		String connectedSSID = wifiManager.getConnectionInfo().getSSID();
		if (sr.SSID.equalsIgnoreCase(connectedSSID) || ("\"" + sr.SSID + "\"").equalsIgnoreCase(connectedSSID))
			color = Color.WHITE;
		
		TextView label = (TextView) v.findViewById(R.id.ssid);
		label.setText(sr.SSID.toString());
		label.setTextColor(color);
		
		TextView label1 = (TextView) v.findViewById(R.id.bssid);
		label1.setText(sr.BSSID.toString());
		label1.setTextColor(color);

		ImageView imageView = (ImageView) v.findViewById(R.id.lock);
		if (ScanResultUtil.hasSecurity(sr))
			imageView.setImageResource(R.drawable.ic_lock_lock);
		else
			imageView.setImageResource(R.drawable.ic_open);
		
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Read for every row, so the mode saved by the menu applies as soon as the adapter is
		// rebuilt. "2" shows the numeric level.
		boolean showDecibels = sp.getString(getContext().getString(R.string.signal_options_key), "1").matches("2");
		
		if (showDecibels) {
			label = (TextView) v.findViewById(R.id.level);
			label.setText("" + sr.level);
			label.setTextColor(color);
		} else {
			// ScanResultUtil.getSignalBar turns the level into a bar count, which is then mapped
			// to an icon.
			int sigBarLevel = ScanResultUtil.getSignalBar(sr);
			int sigResourceID = getWiFiResourceIDForSigBar(sigBarLevel);
			ImageView levelImageView = (ImageView) v.findViewById(R.id.levelIcon);
			levelImageView.setImageResource(sigResourceID);
		}
		
		label = (TextView) v.findViewById(R.id.frequency);
		// Shows the channel from ScanResultUtil.getChannel, not the raw frequency.
		label.setText("" + ScanResultUtil.getChannel(sr));
		label.setTextColor(color);

		return v;
	}

	/**
	 * Bars 1 to 4 map to airport1 to airport4. Any other value, such as 0, a negative number or 5,
	 * falls back to airport0.
	 */
	private int getWiFiResourceIDForSigBar(int bar) {
		int sigResourceID = 0;
		switch(bar) {
			case 1:
				sigResourceID = R.drawable.airport1;
				break;
			case 2:
				sigResourceID = R.drawable.airport2;
				break;
			case 3:
				sigResourceID = R.drawable.airport3;
				break;
			case 4:
				sigResourceID = R.drawable.airport4;
				break;
			default:
				sigResourceID = R.drawable.airport0;	
		}
		return sigResourceID;
	}
}
