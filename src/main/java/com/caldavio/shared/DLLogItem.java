/*
 * Wraps caller data in a JSON envelope with the device time, a type tag and the app's version
 * code, ready for DLLog.AddItem.
 */
package com.caldavio.shared;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DLLogItem {
	JSONObject dataPackage = new JSONObject();
	
	public DLLogItem(JSONObject data, String type) {
		
		try {
			// The envelope has the form {"data": …, "devicetime": seconds, "type": …,
			// "bundleversion": "…"}.
			dataPackage.put("data", data);
			// Milliseconds divided by 1000.0 keep the fraction; for example, 1234 ms becomes 1.234
			// seconds.
			dataPackage.put("devicetime", System.currentTimeMillis()/1000.0);
			dataPackage.put("type", type);
			PackageManager manager;
			// DLLog.applicationContext must already be set by a DLLog constructor.
			manager = DLLog.applicationContext.getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(DLLog.applicationContext.getPackageName(), 0);
				// bundleversion is left out if the package lookup fails.
				dataPackage.put("bundleversion", info.versionCode + "");
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("NameNotFoundException", e.getMessage());
			}
		} catch (JSONException e) {
			Log.e("JSON Exception", e.getMessage());
		}
	}
	
	public JSONObject getJSONObject() {
		return dataPackage;
	}

}
