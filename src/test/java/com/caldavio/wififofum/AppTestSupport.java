package com.caldavio.wififofum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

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

	/** The GPS reports a recent fix; it reaches listeners of moves of 10 m only after such a move. */
	static Location gpsFix(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(30);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

	/** Lets background work and the main looper run until done holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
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
