package com.caldavio.wififofum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Starts the app as a user would and delivers scans the way the device does. */
final class AppTestSupport {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The permissions that the manifest asks for, granted at install as on target SDK 22. */
	static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
				Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static ScanResult scan(String ssid, String bssid, String capabilities, int level, int frequency) {
		ScanResult sr = new ScanResult();
		sr.SSID = ssid;
		sr.BSSID = bssid;
		sr.capabilities = capabilities;
		sr.level = level;
		sr.frequency = frequency;
		return sr;
	}

	static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** The device finds these access points and broadcasts that a scan is done. */
	static void deliverScan(ScanResult... results) {
		shadowOf(wifi()).setScanResults(Arrays.asList(results));
		wifi().startScan();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher activity that the manifest names. */
	static ActivityController<? extends Activity> startApp() throws ClassNotFoundException {
		grantPermissions();
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup();
	}

	/** Taps the launcher's entry for a screen and starts the activity that it asks for. */
	static <T extends Activity> ActivityController<T> openScreen(Activity launcher, int position,
			Class<T> screen) {
		ListView list = launcher.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(screen, intent).setup();
	}
}
