/*
 * Keeps a Wi-Fi war-driving log in a SQLite file on external storage, with one row per BSSID, and
 * exports it as KML. addScanResult inserts a row for a new network; for a known one it updates the
 * last-seen time and swaps in the new reading when its location accuracy, or failing that its
 * signal, is better. getAPsSeen counts the rows. writeResultsToFile writes the rows as placemarks
 * to a new file in the log folder and then empties the table, and getLogs lists the exported
 * files. The constructor opens the database and creates the table, which every other method relies
 * on.
 */
package com.caldavio.wififofum;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Environment;
import android.util.Log;

import com.caldavio.shared.LocationUtil;
import com.caldavio.shared.ScanResultUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class WarDrivingLogDB implements IWarDrivingLog {

	private static final String TABLE_NETWORKS = "networks";
	private static final String TABLE_NETWORKS_FIELD_BSSID = "bssid";
	private static final String TABLE_NETWORKS_FIELD_DATA = "data";
	private static final String TABLE_NETWORKS_FIELD_FIRST_SEEN = "first_seen";
	private static final String TABLE_NETWORKS_FIELD_LAST_SEEN = "last_seen";

	/**
	 * Selection shared by the lookup and the update in addScanResult; the BSSID is bound as an
	 * argument, not spliced into the SQL text.
	 */
	private static final String TABLE_NETWORKS_FIELD_BSSID_EQUALS = TABLE_NETWORKS_FIELD_BSSID + " = ?";
		
	/**
	 * The BSSID primary key allows one row per network; the times are epoch milliseconds, and data
	 * holds the JSON with location and scan objects as bytes. "if not exists" lets the constructor
	 * run this on every start.
	 */
	private static final String CREATE_TABLE_NETWORKS = "create table if not exists " +
			TABLE_NETWORKS + " (" + TABLE_NETWORKS_FIELD_BSSID + " text primary key, " +
			TABLE_NETWORKS_FIELD_FIRST_SEEN + " long, " +
			TABLE_NETWORKS_FIELD_LAST_SEEN + " long, " + TABLE_NETWORKS_FIELD_DATA + " blob)";
	
	private static final String OPTIMIZATION_SQL = "PRAGMA synchronous=OFF; PRAGMA count_changes=OFF; VACUUM;";
	
	private static final String DELETE_ALL_WIFI = 
		"delete from " + TABLE_NETWORKS;
	
	private SQLiteDatabase database;
	
	public WarDrivingLogDB() {
		String dbFilePath = getDBFullPath();
		// Makes the WFFF folder that holds the database file, so opening it does not fail on a
		// missing folder.
		new File(dbFilePath).getParentFile().mkdirs();
		// The field is still null at this point, so the database is always opened or created here.
		this.database = database == null ? 
		SQLiteDatabase.openOrCreateDatabase(dbFilePath, null) : database;
		
		if (database != null) {
			database.execSQL(CREATE_TABLE_NETWORKS);
			// execSQL runs one statement at a time.
			for (String sql : OPTIMIZATION_SQL.split(";")) database.execSQL(sql);
		}
	}	

	@Override
	public String getStoragePath() {
		File logFolderDir = new File(Environment.getExternalStorageDirectory(), "/WFFF/WDlogs");
		// mkdir creates only the last folder; the constructor has made WFFF. Its result is
		// ignored when WDlogs is already there.
		logFolderDir.mkdir();
		
		return logFolderDir.getAbsolutePath();
	}
	
	/**
	 * The database file sits in WFFF beside WDlogs, not inside it, so it does not show up in
	 * getLogs.
	 */
	public String getDBFullPath() {
		File f = new File(Environment.getExternalStorageDirectory(), "/WFFF/wardrive.db3");
		return f.getPath();
	}
	
	@Override
	public int getAPsSeen() {
    	int aps = 0;
    	Cursor c = null;
    	try {
			c = database.query(
				TABLE_NETWORKS,
	            new String[] { TABLE_NETWORKS_FIELD_BSSID, TABLE_NETWORKS_FIELD_DATA, 
	            		TABLE_NETWORKS_FIELD_FIRST_SEEN, TABLE_NETWORKS_FIELD_LAST_SEEN },
				null, null, null, null, null);
	
			// Each row is one distinct BSSID, so this is the number of access points logged since
			// the table was last emptied; if the query throws, 0 is returned.
			aps = c.getCount();

            c.close();
    	} catch (Exception e) {
    		if (c != null) c.close();
    	}

		return aps;
	}
	
	@Override
	public Boolean addScanResult(ScanResult sr, Location loc) {
		// Readings with a stale fix are refused with false before any database work.
		if (LocationUtil.isOld(loc)) return false;

		JSONObject jsonObj = ScanResultUtil.scanResultToJSONObject(sr, System.currentTimeMillis());
		JSONObject jsonLoc = LocationUtil.locationToJSONObject(loc);
		JSONObject data = new JSONObject();
		try {
			data.put("location", jsonLoc);
			data.put("scan", jsonObj);
		} catch (JSONException e1) {
			Log.e("JSON_EXCEPTION_OBJECT_FROM_LOCATION", e1.getMessage());
			return false;
		}
		
		boolean toadd = false;
		boolean updateReading = false;
		
		Cursor cursor = null;
		try {
			cursor =
            database.query(
                TABLE_NETWORKS,
                new String[] { TABLE_NETWORKS_FIELD_BSSID, TABLE_NETWORKS_FIELD_DATA, 
                		TABLE_NETWORKS_FIELD_FIRST_SEEN, TABLE_NETWORKS_FIELD_LAST_SEEN },
                TABLE_NETWORKS_FIELD_BSSID_EQUALS, new String[] { sr.BSSID }, null, null, null);

			// No row for this BSSID means this is the first sighting of the network.
			if (!cursor.moveToFirst()) {
				toadd = true;				
			}	
			else {
				int colIndex = cursor
					.getColumnIndex(TABLE_NETWORKS_FIELD_DATA);
				byte[] dataDB = cursor.getBlob(colIndex);
				String jsonString = new String(dataDB);
				try {
					// A smaller horizontal accuracy means a tighter fix. For example, stored 20
					// and new 12 gives a replacement; stored and new both 15, with stored level
					// -70 and new level -60, also replaces, as -60 is stronger. If the stored JSON
					// cannot be read, updateReading stays false and only last_seen changes.
					JSONObject jsonObjDB = new JSONObject(jsonString);
					JSONObject jsonLocDB = (JSONObject) jsonObjDB.get("location");
					JSONObject jsonSrDB = (JSONObject) jsonObjDB.get("scan");

					// check accuracy
					if (loc.getAccuracy() < jsonLocDB.getDouble("horizontal_accuracy"))
						updateReading = true;
					else if (loc.getAccuracy() == jsonLocDB.getDouble("horizontal_accuracy")) {
						// if the accuracy is the same then compare the levels
						if (sr.level > jsonSrDB.getInt("level"))
							updateReading = true;
					}
				} catch (JSONException ignored) {
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		// last_seen is set on both paths, but first_seen is only written on insert, so an update
		// keeps the original first-sighting time.
		ContentValues values = new ContentValues();
		values.put(TABLE_NETWORKS_FIELD_BSSID, sr.BSSID);
		values.put(TABLE_NETWORKS_FIELD_LAST_SEEN, System.currentTimeMillis());

		if (toadd) {
			// Encoded with the platform default charset, which matches the new String(byte[]) used
			// to read it back.
			values.put(TABLE_NETWORKS_FIELD_DATA, data.toString().getBytes());
			values.put(TABLE_NETWORKS_FIELD_FIRST_SEEN, System.currentTimeMillis());
			database.insert(TABLE_NETWORKS, null, values);
		} else {
			// update the network, put the location if the accuracy or the level is better
			if (updateReading) {
				values.put(TABLE_NETWORKS_FIELD_DATA, data.toString().getBytes());	
			}
			database.update(TABLE_NETWORKS, values,
				TABLE_NETWORKS_FIELD_BSSID_EQUALS,	new String[] { sr.BSSID });
		}
		
		return true;
	}
	
	@Override
	public Boolean writeResultsToFile() {
		Cursor c = null;
		try {
			// When the table is empty no file is made, yet the delete below still runs and the
			// method returns true.
			c = database.query(
				TABLE_NETWORKS,
	            new String[] { TABLE_NETWORKS_FIELD_BSSID, TABLE_NETWORKS_FIELD_DATA, 
	            		TABLE_NETWORKS_FIELD_FIRST_SEEN, TABLE_NETWORKS_FIELD_LAST_SEEN },
				null, null, null, null, null);
	
			// now lets read each value and do something with it
			// the key is the bssid all the rest is json data
			if (c != null && c.moveToFirst()) {
				int colIndex = c.getColumnIndex(TABLE_NETWORKS_FIELD_DATA);
				int colIndexFirstSeen = c.getColumnIndex(TABLE_NETWORKS_FIELD_FIRST_SEEN);
				int colIndexLastSeen = c.getColumnIndex(TABLE_NETWORKS_FIELD_LAST_SEEN);
	
				// create a unique name
				String filename = "WiFiFoFum_Log_" + System.currentTimeMillis()
						+ "_" + c.getCount() + ".kml";
	
				FileOutputStream fos = null;
				try {
					File file = new File(getStoragePath(), filename);
					// Opened in append mode, though the time in the name already makes each export
					// a new file.
					fos = new FileOutputStream(file, true);
					
					String kml = "";
					kml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
					kml += "<kml xmlns=\"http://earth.google.com/kml/2.2\">\n";
					kml += "<Document>\n";
					fos.write(kml.getBytes());
	
					do {
						byte[] data = c.getBlob(colIndex);
						// we do not need the bssid
						long firstSeen = c.getLong(colIndexFirstSeen);
						long lastSeen = c.getLong(colIndexLastSeen);
						
						String jsonString = new String(data);
						// first_seen and last_seen come from the table columns rather than the
						// stored JSON, and are added to the scan object before it becomes a
						// placemark. Rows whose JSON cannot be parsed are left out of the file.
						try {
							JSONObject jsonObj = new JSONObject(jsonString);
							JSONObject jsonLoc = (JSONObject) jsonObj.get("location");
							JSONObject jsonSr = (JSONObject) jsonObj.get("scan");
	
							jsonSr.put("last_seen", lastSeen);
							jsonSr.put("first_seen", firstSeen);						
						    fos.write(ScanResultUtil.getPlacemarkXML(jsonSr, jsonLoc).getBytes());
						    fos.flush();
						} catch (JSONException ignored) {
						}
					} while (c.moveToNext());
					
					kml = "</Document>\n</kml>";
					fos.write(kml.getBytes());
					fos.close();
					
				} catch (IOException e) {
					Log.e("WarDrivingLogDB", e.getMessage());
					// the rows stay in the table when the file could not be written
					return false;
				} finally {
					if (fos != null) try { fos.close(); } catch (IOException ignored) { }
				}
			}
	
			// clear the database
			if (database != null) {
				// This runs once the file is written, and afterwards getAPsSeen returns 0.
				database.execSQL(DELETE_ALL_WIFI);
			}	
        } finally {
            if (c != null && !c.isClosed()) 
            	c.close();
        }
		
		return true;
	}
	
	@Override
	public String[] getLogs() {
		// getStoragePath also creates the WDlogs folder if it is missing.
		File dir = new File(getStoragePath());

		// File.list returns null if the folder cannot be read. Its order is not set: the names
		// share a prefix and carry the time, so sorted they run oldest first.
		String[] logs = dir.list();
		Arrays.sort(logs);
		return logs;
	}	
	
}
