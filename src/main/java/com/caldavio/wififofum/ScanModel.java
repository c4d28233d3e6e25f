/*
 * Holds the latest scan results for the whole process in one eagerly created instance. They start
 * as an empty list, and screens subscribe through the Model base class.
 */
package com.caldavio.wififofum;

import android.net.wifi.ScanResult;

import com.caldavio.shared.Model;

import java.util.ArrayList;
import java.util.List;

public class ScanModel extends Model<ScanModelListener> {
	private static ScanModel _instance = new ScanModel();
    
	public static ScanModel getInstance() {
		return _instance;
	}
    
    public Property<List<ScanResult>> scanResults = new Property<List<ScanResult>>(new ArrayList<ScanResult>());
	
}
