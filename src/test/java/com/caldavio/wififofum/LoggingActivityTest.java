/*
 * Drives the logging screen through the launcher. It checks that the toggle refuses to start
 * without Wi-Fi and GPS, and that scans count only at an accurate fix, keeping one entry per
 * access point. Turning logging off writes a KML file to WFFF/WDlogs on external storage. It also
 * checks that the log list sorts, shares and deletes files. setUp enables Wi-Fi and GPS, and fix
 * moves the GPS to a new point each time.
 */
package com.caldavio.wififofum;

import static com.caldavio.wififofum.AppTestSupport.app;
import static com.caldavio.wififofum.AppTestSupport.deliverScan;
import static com.caldavio.wififofum.AppTestSupport.scan;
import static com.caldavio.wififofum.AppTestSupport.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggingActivityTest {
	private LoggingActivity logging;
	private LocationManager locationManager;
	private File LOG_DIR;
	/**
	 * Counts fixes so that each one lands at a new latitude.
	 */
	private int fixes;

	@Before
	public void setUp() {
		LOG_DIR = new File(Environment.getExternalStorageDirectory(), "WFFF/WDlogs");
		locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		wifi().setWifiEnabled(true);
	}

	private void openLoggingScreen() throws Exception {
		// Position 2 is the Logging row of the launcher's list.
		logging = AppTestSupport.openScreen(AppTestSupport.startApp().get(), 2, LoggingActivity.class).get();
	}

	private ToggleButton toggle() {
		return logging.findViewById(R.id.ToggleButton01);
	}

	private String text(int id) {
		return ((TextView) logging.findViewById(id)).getText().toString();
	}

	/** A fix 111 m north of the last, as GPS reports only moves of 10 m or more. */
	private void fix(float accuracy) {
		// The pre-increment makes the first call 51.501, the second 51.502, and so on.
		AppTestSupport.gpsFix(51.5 + ++fixes / 1000.0, -0.12, accuracy);
	}

	@Test
	public void turningLoggingOnNeedsWifiAndGps() throws Exception {
		wifi().setWifiEnabled(false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		openLoggingScreen();

		toggle().performClick();
		assertFalse(toggle().isChecked());
		// A single click shows both alerts, Wi-Fi first, and no wake lock is held while the toggle
		// stays off.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage().toString().startsWith("Wi-Fi is disabled"));
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(1)).getMessage().toString().startsWith("GPS is disabled"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		wifi().setWifiEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		toggle().performClick();
		assertTrue(toggle().isChecked());
		// Turning logging on takes a wake lock, and turning it off releases the lock again.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void recordsAccurateScansAndWritesThemToKmlWhenTurnedOff() throws Exception {
		openLoggingScreen();
		toggle().performClick();

		deliverScan(scan("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437));
		// With no fix yet, the scan is dropped and the accuracy label shows N/A.
		assertEquals("APs Collected: 0", text(R.id.TextView03));
		assertEquals("Location Accuracy: N/A (Too Low)", text(R.id.TextView01));

		// At 150 m the label still reads Too Low and the next scan is dropped. At 40 m the label
		// loses Too Low and scans are accepted.
		fix(150);
		assertEquals("Location Accuracy: 150 m (Too Low)", text(R.id.TextView01));
		deliverScan(scan("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437));
		assertEquals("APs Collected: 0", text(R.id.TextView03));

		fix(40);
		assertEquals("Location Accuracy: 40 m", text(R.id.TextView01));
		deliverScan(scan("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -70, 2437),
				scan("Free", "aa:aa:aa:aa:aa:aa", "[ESS]", -60, 2412),
				scan("Work", "66:77:88:99:aa:bb", "[WEP][ESS]", -80, 5180));
		assertEquals("APs Collected: 3", text(R.id.TextView03));
		// After a 10 m fix, Home at -65 replaces the -70 reading. The KML later shows Level: -65
		// dBm and the point of this third fix, 51.503.
		fix(10);
		deliverScan(scan("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -65, 2437));
		// At the same accuracy a weaker signal keeps the stored reading.
		fix(10);
		deliverScan(scan("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -90, 2437));
		// Still 3, because repeat readings of Home update its entry rather than add a new one.
		assertEquals("APs Collected: 3", text(R.id.TextView03));

		toggle().performClick();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Turning off writes the file and resets the count.
		assertEquals("APs Collected: 0", text(R.id.TextView03));
		String[] logs = LOG_DIR.list();
		assertEquals(1, logs.length);
		// The file name ends in the number of access points written, here 3.
		assertTrue(logs[0].matches("WiFiFoFum_Log_\\d+_3\\.kml"));
		String kml = new String(Files.readAllBytes(new File(LOG_DIR, logs[0]).toPath()), StandardCharsets.UTF_8);
		// split gives one more piece than the number of <Placemark> tags.
		assertEquals(3, kml.split("<Placemark>").length - 1);
		assertTrue(kml.contains("<name><![CDATA[Home]]></name>"));
		assertTrue(kml.contains("Level: -65 dBm"));
		assertTrue(kml.contains("<coordinates>-0.12,51.503,30.0</coordinates>"));
		assertTrue(kml.trim().endsWith("</Document>\n</kml>"));

		ListView list = logging.findViewById(R.id.LogsListView);
		// The list fills in some time later, so the test waits for the new file to appear.
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(logs[0], list.getAdapter().getItem(0));
	}

	@Test
	public void scansStayLoggedWhenTheKmlCannotBeWritten() throws Exception {
		// A plain file in the place of the log folder stops the KML from being written.
		LOG_DIR.getParentFile().mkdirs();
		LOG_DIR.createNewFile();
		openLoggingScreen();
		toggle().performClick();
		fix(40);
		deliverScan(scan("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437));

		toggle().performClick();
		// After the failed write the scan is kept, so the count stays 1.
		assertEquals("APs Collected: 1", text(R.id.TextView03));

		// With the blocking file gone, turning logging on and off again writes the kept scan.
		LOG_DIR.delete();
		toggle().performClick();
		toggle().performClick();
		assertEquals("APs Collected: 0", text(R.id.TextView03));
		String kml = new String(Files.readAllBytes(new File(LOG_DIR, LOG_DIR.list()[0]).toPath()), StandardCharsets.UTF_8);
		assertTrue(kml.contains("<name><![CDATA[Home]]></name>"));
	}

	@Test
	public void logListShowsNewestFirstAndDeletesOrSendsAFile() throws Exception {
		LOG_DIR.mkdirs();
		String older = "WiFiFoFum_Log_1700000000000_3.kml";
		String newer = "WiFiFoFum_Log_1700000100000_5.kml";
		new File(LOG_DIR, newer).createNewFile();
		new File(LOG_DIR, older).createNewFile();
		openLoggingScreen();

		ListView list = logging.findViewById(R.id.LogsListView);
		// Both files are empty, and the one whose name holds the larger number is expected first.
		assertEquals(newer, list.getAdapter().getItem(0));
		View row = list.getAdapter().getView(0, null, list);
		// The files are empty, so the 5 APs in the label can only come from the file name.
		assertTrue(((TextView) row.findViewById(R.id.label)).getText().toString().endsWith(" (5 APs)"));

		shadowOf(list).performItemClick(1);
		ShadowAlertDialog options = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		// Tapping a log offers three options, and option 1 shares the file through a chooser.
		assertEquals(3, options.getAdapter().getCount());
		options.clickOnItem(1);
		Intent chooser = shadowOf(logging).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("file://" + LOG_DIR.getAbsolutePath() + "/" + older),
				send.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(list).performItemClick(0);
		// Option 0 opens a Delete File dialog that asks for confirmation first.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Delete File", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets any work posted by the click run before the file and the
		// list are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(LOG_DIR, newer).exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(older, list.getAdapter().getItem(0));
	}
}
