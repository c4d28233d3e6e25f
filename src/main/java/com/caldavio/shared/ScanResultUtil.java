package com.caldavio.shared;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what a Wi-Fi scan result says about an access point: security, mode, channel and signal,
 * and turns it into JSON, KML or a network configuration.
 */
public class ScanResultUtil {
	public static final String SECURITY_OPEN = "Open";
	public static final String SECURITY_WEP = "WEP";
	public static final String SECURITY_WPA = "WPA";
	public static final String SECURITY_WPA2 = "WPA2";

	/**
	 * Returns null if the result can't be serialised.
	 */
	public static JSONObject scanResultToJSONObject(ScanResult sr, double scanTime) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("BSSID", sr.BSSID);
			jo.put("SSID", sr.SSID);
			jo.put("capabilities", sr.capabilities);
			jo.put("level", sr.level);
			jo.put("frequency", sr.frequency);
			jo.put("scan_time", scanTime);
		} catch (JSONException e) {
			Log.e("JSON_EX_OBJECT_SCAN_RES", e.getMessage());
			jo = null;
		}
		return jo;
	}

	public static boolean isAdhoc(String capabilities) {
		return capabilities.contains("[IBSS]");
	}

	public static boolean hasSecurity(ScanResult sr) {
		return !getSecurity(sr.capabilities).equals(SECURITY_OPEN);
	}

	/**
	 * The strongest scheme that the capabilities name: WEP, WPA2 (also given as RSN), WPA or Open.
	 */
	public static String getSecurity(String capabilities) {
		if (capabilities.contains("WEP"))
			return SECURITY_WEP;
		if (capabilities.contains("WPA2") || capabilities.contains("RSN"))
			return SECURITY_WPA2;
		if (capabilities.contains("WPA"))
			return SECURITY_WPA;
		return SECURITY_OPEN;
	}

	public static String getMode(String capabilities) {
		return isAdhoc(capabilities) ? "Ad-hoc" : "Infrastructure";
	}

	/**
	 * The 2.4 GHz and 5 GHz channel of a frequency in MHz, or 0 for any other frequency.
	 */
	public static int getChannel(int frequency) {
		if (frequency == 2484)
			return 14;
		if (frequency >= 2412 && frequency <= 2472)
			return (frequency - 2407) / 5;
		if (frequency >= 5000 && frequency <= 5900)
			return (frequency - 5000) / 5;
		return 0;
	}

	public static int getChannel(ScanResult sr) {
		return getChannel(sr.frequency);
	}

	private static final int MIN_RSSI = -100;
	private static final int MAX_RSSI = -55;

	/**
	 * Signal strength as 0 to 4 bars: 0 at -100 dBm or below, 4 at -55 dBm or above, evenly
	 * between.
	 */
	public static int getSignalBar(ScanResult sr) {
		if (sr.level <= MIN_RSSI)
			return 0;
		if (sr.level >= MAX_RSSI)
			return 4;
		return (sr.level - MIN_RSSI) * 4 / (MAX_RSSI - MIN_RSSI);
	}

	/**
	 * A new configuration for the access point, its SSID in double quotes as saved networks hold
	 * it, secured with the password as its security asks.
	 */
	public static WifiConfiguration getWiFiConfiguration(ScanResult sr, String password) {
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"" + sr.SSID + "\"";
		String security = getSecurity(sr.capabilities);
		if (security.equals(SECURITY_WEP)) {
			wc.wepKeys[0] = "\"" + password + "\"";
			wc.wepTxKeyIndex = 0;
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (security.equals(SECURITY_OPEN)) {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			wc.preSharedKey = "\"" + password + "\"";
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return wc;
	}

	/**
	 * One KML Placemark: the SSID as its name, the scan's details as its description and the
	 * point at the location. The scan needs BSSID, SSID, capabilities, level, frequency,
	 * first_seen and last_seen; the location latitude, longitude and altitude.
	 */
	public static String getPlacemarkXML(JSONObject scan, JSONObject location) throws JSONException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		String capabilities = scan.getString("capabilities");
		return "<Placemark>\n" +
				"  <name><![CDATA[" + cdata(scan.getString("SSID")) + "]]></name>\n" +
				"  <description><![CDATA[" +
				"BSSID: " + scan.getString("BSSID") + "<br/>" +
				"Security: " + getSecurity(capabilities) + "<br/>" +
				"Mode: " + getMode(capabilities) + "<br/>" +
				"Capabilities: " + cdata(capabilities) + "<br/>" +
				"Level: " + scan.getInt("level") + " dBm<br/>" +
				"Channel: " + getChannel(scan.getInt("frequency")) + "<br/>" +
				"First seen: " + sdf.format(new Date(scan.getLong("first_seen"))) + "<br/>" +
				"Last seen: " + sdf.format(new Date(scan.getLong("last_seen"))) +
				"]]></description>\n" +
				"  <Point><coordinates>" + location.getDouble("longitude") + "," +
				location.getDouble("latitude") + "," + location.getDouble("altitude") +
				"</coordinates></Point>\n" +
				"</Placemark>\n";
	}

	// split any "]]>" so the text cannot close the CDATA section
	private static String cdata(String text) {
		return text.replace("]]>", "]]]]><![CDATA[>");
	}
}
