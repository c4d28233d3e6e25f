/*
 * Buffers JSON log entries in memory, writes them to comma-joined files under a logs folder in the
 * app's files directory, and uploads each file other than the one being written to a URL that
 * carries device and app parameters. Two timers drive the work every five seconds. The file timer
 * starts a thread that runs writeToFile, and the upload timer starts an uploader thread when none
 * is running. Callers add entries with AddItem and can force a write with flush. The constructor
 * also sets the static context that DLLogItem reads.
 */
package com.caldavio.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.caldavio.shared.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DLLog {
	/**
	 * Size in bytes above which writing switches to a new file.
	 */
	private int filesize = 512000;
	private int fileWritePeriod = 1000 * 5; //write to file every x seconds
	private int fileUploadPeriod = 1000 * 5; //attempt upload every x seconds
	private boolean writtingToFile = false;
	private String logFolder;
	private String currentFileName;
	private Timer fileTimer;
	private Timer uploadTimer;
	private Context context;
	private Thread fileWriteWorker;
	private Thread uploadWorker;
	private String url;
	private boolean uploading;
	/**
	 * Number of entries taken from the head of logList for the current write pass; it is zero
	 * between passes.
	 */
	private int countForFile;
	private static String DEVICE_PARAM = "deviceid";
	private static String OS_PARAM = "os";
	private static String BUNDLE_PARAM = "bundleid";
	private static String BUNDLE_VERSION_PARAM = "bundleversion";
	private static String BUNDLE_SHORT_VERSION__PARAM = "bundleshortversion";
	private static String TYPE_PARAM = "type";
	private static String SYTEM_VERSION_PARAM = "systemversion";
	private static String PLATFORM_PARAM = "platform";

	private ArrayList<JSONObject> logList;

	 /**
	  * Static so DLLogItem can look up package info. A DLLog must be built before any DLLogItem.
	  */
	 public static Context applicationContext;
	
	public DLLog(final String LOG_URL, final Context context) {
		this.context = context;
		this.applicationContext = context;
		this.countForFile = 0;
		
		String uploadURLWithParams;
		String versionNumber = "NA";
		String versionName = "NA";
		TelephonyManager mTelephonyMgr;
		// Version code and name stay "NA" if the package lookup fails.
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		PackageManager manager = context.getPackageManager();
		
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionNumber = info.versionCode + "";
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The result has the form
		// LOG_URL?deviceid=…&os=android&bundleid=…&bundleversion=…&bundleshortversion=…&type=json,
		// followed by systemversion and platform when their encoding succeeds.
		uploadURLWithParams = LOG_URL + "?" + DEVICE_PARAM + "=" + mTelephonyMgr.getDeviceId(); 
		uploadURLWithParams += "&" + OS_PARAM + "=android"; 
		uploadURLWithParams += "&" + BUNDLE_PARAM + "=" + context.getPackageName(); 
		uploadURLWithParams += "&" + BUNDLE_VERSION_PARAM + "=" + versionNumber; 
		uploadURLWithParams += "&" + BUNDLE_SHORT_VERSION__PARAM + "=" + versionName; 
		uploadURLWithParams += "&" + TYPE_PARAM + "=json"; 
		try {
			uploadURLWithParams += "&" + SYTEM_VERSION_PARAM + "=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
		} catch(Exception e) {} 
		try {
			if(Build.MODEL != null) uploadURLWithParams += "&" + PLATFORM_PARAM + "=" + URLEncoder.encode(Build.MODEL, "utf-8"); 
		} catch(Exception e) {} 
		
		this.url = uploadURLWithParams;
		
		logList = new ArrayList();
		Collections.synchronizedList(logList);
		
		File filesDir = context.getFilesDir();
		// mkdir returns false when the folder already exists; that is harmless because only the
		// path is kept.
		File logFolderDir = new File(filesDir.getPath(),"/logs");
		logFolderDir.mkdir();
		logFolder = logFolderDir.getPath();
		
		currentFileName = uniqueFilename();
		
		fileTimer = new Timer();
		TimerTask fileWriteTask = new TimerTask() {
			@Override
			public void run() {
				startFileWriter();
			}
		};
		// A delay of zero makes the first pass run at once. Each tick starts a fresh thread, and
		// writeToFile's lock serialises those threads.
		fileTimer.scheduleAtFixedRate(fileWriteTask, 0, fileWritePeriod);
		
		uploadTimer = new Timer();
		TimerTask uploadTask = new TimerTask() {
			@Override
			public void run() {
				// Timer runs its tasks on one thread, so this check-and-set cannot race with
				// itself. The uploader thread clears the flag when it finishes, which allows the
				// next tick to start another upload.
				if(uploading == false) {
					uploading = true;
					startFileUploader();
				}
			}
		};
		uploadTimer.scheduleAtFixedRate(uploadTask, 0, fileUploadPeriod);
		
	}
	
	// write any logs in memory to file
	public void flush() {
		writeToFile();
	}
	
	/**
	 * Takes a snapshot of the count first. Entries added during the pass stay queued for the next
	 * one, and only the first countForFile entries are removed at the end.
	 */
	private synchronized void writeToFile() {
		// Passes run one at a time, so flush and the timer's threads never write or remove the
		// same entries twice.
		if(countForFile <= 0) {
			synchronized(logList) { countForFile = logList.size(); }
			if(countForFile != 0) {
				String filepath = logFolder + "/" + currentFileName;
				FileOutputStream fos = null;
				try {
					File currentFile = new File(filepath);
					JSONObject json;
					fos = new FileOutputStream(currentFile, true);

					for(int i = 0; i < countForFile; i++) {
						// if file is too large create a new dated file
						if (currentFile.length() > filesize) {
							fos.close();
							currentFileName = uniqueFilename();
							filepath = logFolder + "/" + currentFileName;
							currentFile = new File(filepath);
							fos = new FileOutputStream(currentFile, true);
						}

						synchronized(logList) { json = logList.get(i); }
						if(json != null) {
							// A comma separates an entry from earlier content, so a file holds
							// "{a},{b},{c}" with no brackets. The uploader adds the brackets.
							if (currentFile.length() > 0)
								fos.write(",".getBytes());
							fos.write(json.toString().getBytes());
							fos.flush();
						}
					}
					fos.close();
				} catch (FileNotFoundException e) {
					Log.e("FileNotFound", e.getMessage());
				} catch (IOException e) {
					Log.e("IOEception", e.getMessage());
				} finally {
					if (fos != null) try { fos.close(); } catch (IOException ignored) { }
				}

				synchronized(logList) {
					// Removing from index 0 drops exactly the entries written in this pass, which
					// sit at the head of the list.
					for (int i = 0; i < countForFile; i++) logList.remove(0);
				}
				countForFile = 0;
			}
		} 
	}
	
	private void startFileWriter() {
		fileWriteWorker = null;
		fileWriteWorker = new Thread() {
			@Override
			public void run() {
				writeToFile();
			}
		};
		
		fileWriteWorker.start();
	}
	
	private void startFileUploader() {
		uploadWorker = null;
		uploadWorker = new Thread() {
			@Override
			public void run() {
				File currentFile;
				 FileInputStream fis;
				File logs = new File(logFolder);
				String[] children = logs.list();
				for (int i = 0; i < children.length; i++) {
					currentFile = new File(logFolder + "/" + children[i]);
					// The file currently being appended to is skipped, so only finished files are
					// uploaded.
					if (currentFile.getName().compareTo(currentFileName) != 0) {
						try {
							fis = new FileInputStream(currentFile);
							InputStreamReader isr = new
			        		         InputStreamReader(fis, "UTF-8");
							String output = convertStreamToString(isr);
							Boolean success = false;
							
							//json braces
							HttpRequest httpReq = new HttpRequest();
							// A file holding {a},{b} is read as "{a},{b}\n" and sent as
							// "[{a},{b}\n]", which is a valid JSON array.
							output = "[" + output + "]";
							
							String response = httpReq.sendJSONStringPost(url, output);
							if(response != null) {
								try {
									JSONObject jsonObject = new JSONObject(response); 
									// A file is deleted only when the response is JSON with
									// success set to true. A null response, unparsable text or a
									// missing key leaves the file to be retried on a later tick.
									success = jsonObject.getBoolean("success");
								} catch(JSONException ex) {
									success = false;
									Log.e("ParsingResponse", ex.getMessage());
								}
							}
							
							isr.close();
							fis.close();
							if (success == true) 
								currentFile.delete();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				uploading = false;
			}
		};
		
		uploadWorker.start();
	}
	
	/**
	 * Joins lines with a trailing newline after each one and closes the reader. A read error is
	 * printed, and the text read so far is returned.
	 */
	private static String convertStreamToString(InputStreamReader isr) {
	    BufferedReader reader = new BufferedReader(isr);
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    return sb.toString();
	}
	
	/**
	 * Names a file by its creation time in milliseconds plus ".txt". Two calls in the same
	 * millisecond return the same name, so both writes append to one file.
	 */
	private String uniqueFilename() {
		long currentTime = System.currentTimeMillis();
		return (currentTime + ".txt");
	}

	/**
	 * Queues the item's JSONObject. It reaches disk on the next file-timer pass or on flush.
	 */
	public void AddItem(DLLogItem dlLogItem) {
		synchronized(logList) {
			logList.add(dlLogItem.getJSONObject());
		}
	}
}
