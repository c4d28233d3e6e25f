/*
 * Contract for a war-driving log that counts APs seen, lists and stores log files, and accepts
 * scans paired with locations.
 */
package com.caldavio.wififofum;

import android.location.Location;
import android.net.wifi.ScanResult;

public interface IWarDrivingLog {

	int getAPsSeen();
	String[] getLogs();
	String getStoragePath();
	Boolean writeResultsToFile();
	Boolean addScanResult(ScanResult scan, Location location);
	
}
