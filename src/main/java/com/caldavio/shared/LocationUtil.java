package com.caldavio.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {
	/** A fix older than this, in milliseconds, is old. */
	public static final long MAX_AGE = 2 * 60 * 1000;

	public static boolean isOld(Location location) {
		return System.currentTimeMillis() - location.getTime() > MAX_AGE;
	}

	/**
	 * True for a fix that reports an accuracy strictly below minAccuracy metres; false for null.
	 */
	public static boolean isAccurate(Location location, float minAccuracy) {
		return location != null && location.hasAccuracy() && location.getAccuracy() < minAccuracy;
	}

	/**
	 * Returns null if the location can't be serialised.
	 */
	public static JSONObject locationToJSONObject(Location location) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("latitude", location.getLatitude());
			jo.put("longitude", location.getLongitude());
			jo.put("altitude", location.getAltitude());
			jo.put("horizontal_accuracy", location.getAccuracy());
		} catch (JSONException e) {
			Log.e("JSON_EX_OBJECT_LOCATION", e.getMessage());
			jo = null;
		}
		return jo;
	}

	/**
	 * Tells the user that GPS is off and offers the location settings.
	 */
	public static AlertDialog createGpsDisabledAlert(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("GPS is disabled. It is needed to log where access points are seen.")
				.setCancelable(false)
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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
