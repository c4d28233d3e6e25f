/*
 * Shows one scan result as four fixed label and value rows: BSSID, SSID, level and capabilities.
 * getItem and getView share the same position order, 0 to 3. getView puts the label on the left
 * and the value from getItem, turned into text, on the right. Every row reports itself as
 * disabled, so the rows in the dialog do not respond to taps.
 */
package com.caldavio.wififofum;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ScanResultAdapter extends BaseAdapter {

	private Context context;
	private ScanResult scanResult;

	public ScanResultAdapter(Context context, ScanResult scanResult) {
		this.scanResult = scanResult;
		this.context = context;
	}

	@Override
	public int getCount() {
		// Fixed at 4 to match the cases in getItem, so positions past 3 are never requested.
		return 4;
	}

	@Override
	public Object getItem(int position) {
		switch (position) {
		case 0:
			return scanResult.BSSID;
		case 1:
			return scanResult.SSID;
		case 2:
			// The level is boxed to an Integer, so toString in getView gives text such as -67.
			return scanResult.level;
		case 3:
			return scanResult.capabilities;
		default:
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled view is reused as is, because both texts are set again on every call.
			convertView = inflater.inflate(R.layout.scanresult, null);
		}
		
		TextView left = ((TextView) convertView.findViewById(R.id.text1));
		TextView right = ((TextView) convertView.findViewById(R.id.text2));

		switch(position) {
		case 0:
			left.setText("BSSID");
			break;
		case 1:
			left.setText("SSID");
			break;
		case 2:
			left.setText("Level");
			break;
		case 3:
			left.setText("Capabilities");
			break;
		default:
			left.setText("");
			break;
		}
		
		String text = getItem(position).toString();
		
		right.setText(text);

		return convertView;
	}

	@Override
	public boolean isEnabled(int postion) {
		return false;
	}

}
