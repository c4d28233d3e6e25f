/*
 * Builds a dialog asking the user to turn Wi-Fi on, shows it and returns it. The positive button
 * enables Wi-Fi through the system WifiManager, and the negative button cancels the dialog.
 */
package com.caldavio.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;

public class WiFiUtil {
	/**
	 * Tells the user that Wi-Fi is off and offers to turn it on.
	 */
	public static AlertDialog createWiFiDisabledAlert(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// setCancelable(false) stops the back key from dismissing the dialog, so the user must
		// choose one of the two buttons.
		builder.setMessage("Wi-Fi is disabled. It is needed to scan for access points.")
				.setCancelable(false)
				.setPositiveButton("Enable Wi-Fi", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						wifi.setWifiEnabled(true);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
}
