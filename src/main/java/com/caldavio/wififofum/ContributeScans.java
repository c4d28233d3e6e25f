/*
 * A singleton that collects Wi-Fi scans tagged with a recent, accurate GPS fix and uploads them in
 * batches through a DLLog logger. createInstance must run first, because it supplies the context,
 * the location manager and the logger. It also registers the instance as a ScanModel listener and
 * a telephony signal-strength listener. Each modelChanged call keeps the best reading per BSSID in
 * scanCache. Once more than kMaxAccessPointsInLog access points are cached, savecache turns every
 * entry into JSON, queues it on the logger, flushes the logger and empties the cache.
 */
package com.caldavio.wififofum;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.caldavio.shared.DLLog;
import com.caldavio.shared.DLLogItem;
import com.caldavio.shared.LocationUtil;
import com.caldavio.shared.ScanResultUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContributeScans extends PhoneStateListener implements ScanModelListener {

	private static String UPLOAD_URL = "https://scans.example/contributescans.php";

	private DLLog logger = null;
	private LocationManager lm;
    // Must be initialised before _instance so that asu starts as "not known"
    private static int SIGNAL_NOT_KNOWN = 99;
	private static ContributeScans _instance = new ContributeScans();
	/**
	 * Set by onSignalStrengthChanged from the telephony callbacks.
	 */
	int asu = SIGNAL_NOT_KNOWN;

	/**
	 * Keyed by BSSID; each value holds "location", "scan", "scan_time" (a Double of seconds) and
	 * "type".
	 */
	private HashMap<String, HashMap<String, Object>> scanCache = new HashMap<>();
	/**
	 * modelChanged flushes only when the cache holds more than this many entries, so the first
	 * flush happens at 151.
	 */
	private int kMaxAccessPointsInLog = 150;
	private int kNumberOfScansToKeepPerAp = 1;
	/**
	 * Accuracies within 1 m of each other count as equal, which lets the stronger signal decide.
	 */
	private float kAccuracyFilter = 1.0f;

	private float MIN_ACCURACY = 100; // 100m
	private Context context;
	private String packageName;
	private int bundleid;

	private ContributeScans()
	{
	}
	
	/**
	 * Set-up runs only while logger is null, so later calls ignore their context and return the
	 * existing instance. context and lm are assigned before the listener is registered because
	 * modelChanged needs both.
	 */
	public static ContributeScans createInstance(Context c)
	{
		if (_instance.logger == null)
		{
			_instance.context = c;
			_instance.lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			_instance.logger = new DLLog(UPLOAD_URL, c);
			
			try
			{
				// A failure here is only logged, and set-up continues without model updates.
				ScanModel.getInstance().addModelListener(_instance);
			}
			catch (Exception e)
			{
				Log.d("ex", e.getMessage());
			}

			_instance.packageName = c.getPackageName();
			PackageManager pm = c.getPackageManager();
			try
			{
				PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
			
				// bundleid stays 0 when the package lookup fails.
				_instance.bundleid = pi.versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{				
				Log.e("packageinfo not found", e.getMessage());
			}
				
			TelephonyManager tel = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			// LISTEN_SIGNAL_STRENGTH routes updates to onSignalStrengthChanged.
			tel.listen(_instance, LISTEN_SIGNAL_STRENGTH);	
		}
		
		return _instance;
	}
	
	/**
	 * Returns the same object even before createInstance has run, in which case context, lm and
	 * logger are still null.
	 */
	public static ContributeScans getInstance()
	{
		return _instance;
	}

	public void onSignalStrengthChanged(int newAsu) 
	{
		asu = newAsu;
	}

	/**
	 * A single cell-tower reading; getKey leaves out rssi, so the same tower seen at different
	 * strengths yields the same key.
	 */
	private class Cell
	{
		public int mcc;
		public int mnc;
		public int cellid;
		public int rssi;
		public int lac;

		public String toString()
		{
			return mcc + " " + mnc + " " + lac + " " + cellid + " " + rssi;
		}
		
		public String getKey()
		{
			return mcc + "-" + mnc + "-" + lac + "-" + cellid;
		}
		
		/**
		 * Returns null if a JSON put fails, and savecache skips null results.
		 */
		public JSONObject toJSONObject(double scan_time)
		{
			JSONObject jo = new JSONObject();
		
	    	try
			{			    			
				jo.put("mcc", this.mcc);
				jo.put("mnc", this.mnc);
				jo.put("lac", this.lac);
				jo.put("cellid", this.cellid);
				jo.put("rssi", this.rssi);
				jo.put("scan_time", scan_time);
			} 
	    	catch (JSONException e)
			{				
				Log.e("JSON_EX_OBJECT_SCAN_RES", e.getMessage());
				jo = null;
			}
			
			return jo;
		}
	}
	
	public void modelChanged(ScanModel model) {

	    Location currentLocation = null;
	    if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		// Scans are cached only with a fix that has an accuracy value, is not old and is within
		// MIN_ACCURACY (100 m).
		if (currentLocation != null && currentLocation.hasAccuracy() &&
				!LocationUtil.isOld(currentLocation) &&
				LocationUtil.isAccurate(currentLocation, MIN_ACCURACY))
		{
			List<ScanResult> scans = model.scanResults.getValue();

			if (scans != null) {
				for (ScanResult scanResult : scans) {
					if (!scanResult.capabilities.contains("[IBSS]")) // filter adhoc networks
					{
						boolean justAdd = false;
						if (scanCache.containsKey(scanResult.BSSID)) {
							HashMap<String, Object> oldScanHashMap = scanCache.get(scanResult.BSSID);
							Location oldLocation = (Location) oldScanHashMap.get("location");
							ScanResult oldScanResult = (ScanResult) oldScanHashMap.get("scan");
							float accDiff = (currentLocation.getAccuracy() - oldLocation.getAccuracy());
							accDiff = Math.abs(accDiff);

							// A newer reading replaces the cached one if its fix is more accurate,
							// or equally accurate with a stronger signal. Example: with old values
							// of 20 m and -70, a new reading of 20.5 m and -60 has accDiff 0.5 ≤ 1
							// and -60 > -70, so it replaces the old one. A reading of 25 m would
							// lose.
							if (currentLocation.getAccuracy() < oldLocation.getAccuracy() ||
									(accDiff <= kAccuracyFilter && scanResult.level > oldScanResult.level)) {
								scanCache.remove(scanResult.BSSID);
								justAdd = true;
							}
						} else {
							justAdd = true;
						}

						if (justAdd) {
							HashMap<String, Object> newScan = new HashMap<>();
							newScan.put("location", currentLocation);
							newScan.put("scan", scanResult);
							// Wall-clock time in seconds, keeping the milliseconds as a fraction.
							newScan.put("scan_time", new Double(System.currentTimeMillis() / 1000.0));
							newScan.put("type", "wifi");
							scanCache.put(scanResult.BSSID, newScan);
						}
					} // scanResult.capabilities.contains("[IBSS]")
				}
			}

			if (scanCache.size() > kMaxAccessPointsInLog)
			{
				savecache();
			}
		} // location check

	}	

	/**
	 * Blocks re-entry while a save is running; savecache clears it at the end.
	 */
	private boolean saving = false;
	
	/**
	 * Each cached entry becomes one DLLogItem holding its location plus either a one-element
	 * "scans" array (Wi-Fi) or a "cellscan" object. Entries whose location cannot be converted to
	 * JSON are dropped.
	 */
	public void savecache()
	{
		if (saving)
			return;
		
		saving = true;
		Iterator<String> i = scanCache.keySet().iterator();
		while (i.hasNext()) {
			String s = i.next();
			// Data cached in HashMap with Location, Scan Result, Scan type and Scan Time
			HashMap<String, Object> scan = scanCache.get(s);
			Location loc = (Location) scan.get("location");
			JSONObject jsonLocation = LocationUtil.locationToJSONObject(loc);
			if (jsonLocation != null)
			{
				Double scan_time = (Double) scan.get("scan_time");
				if (scan.get("type").equals("wifi"))
				{
					ScanResult scanResult = (ScanResult) scan.get("scan");
					JSONObject scanObj = ScanResultUtil.scanResultToJSONObject(scanResult,scan_time);
					if (scanObj != null)
					{
						JSONObject data = new JSONObject();
						try
						{
							data.put("location",jsonLocation);
							// Wraps the single scan object in an array by building the JSON text
							// and parsing it again.
							data.put("scans",new JSONArray("["+scanObj.toString()+"]"));
							logger.AddItem(new DLLogItem(data,"scan"));
						} catch (JSONException je) {
							Log.e("JSON_EX_OBJECT_LOCATION", je.getMessage());
						}
					}
				}
				else // assume "celltype"
				{
					// Any entry whose type is not "wifi" is read as a Cell.
					Cell cell = (Cell) scan.get("scan");
					JSONObject scanObj = cell.toJSONObject(scan_time);
					if (scanObj != null)
					{
						JSONObject data = new JSONObject();
						try
						{
							data.put("location",jsonLocation);
							data.put("cellscan", scanObj);
							logger.AddItem(new DLLogItem(data,"celltype"));
						} catch (JSONException je) {
							Log.e("JSON_EX_OBJECT_LOCATION", je.getMessage());
						}
					}
				}
			}
		}
		// Runs after the loop, so dropped entries are discarded along with the uploaded ones.
		scanCache.clear();
		logger.flush();
		saving = false;
	}
}
