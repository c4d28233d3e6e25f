/*
 * Runs the whole app to check community contribution. An earlier log in files/logs is uploaded and
 * deleted, a file that does not parse is left in place, and later scans are written to a new log
 * with the GPS fix's location. The upload is confirmed by querying the server for the hotspot it
 * received. This work finishes some time later, so the test polls with waitFor.
 */
package com.caldavio.wififofum;

import static com.caldavio.wififofum.AppTestSupport.app;
import static com.caldavio.wififofum.AppTestSupport.deliverScan;
import static com.caldavio.wififofum.AppTestSupport.scan;
import static com.caldavio.wififofum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import com.caldavio.shared.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Needs the replacement server (stubs/server.py) running. */
@RunWith(RobolectricTestRunner.class)
public class ContributeScansTest {
	/**
	 * A log item in the form the app writes. Its Oasis entry at 30,40 is what the server query
	 * must return after the upload.
	 */
	private static final String EARLIER_ITEM = "{\"type\":\"scan\",\"data\":{\"location\":"
			+ "{\"latitude\":30.0,\"longitude\":40.0},\"scans\":[{\"BSSID\":\"30:00:00:00:00:01\","
			+ "\"SSID\":\"Oasis\",\"capabilities\":\"[ESS]\",\"level\":-40,\"frequency\":2412}]}}";

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The items that DLLog has written to the log folder, beside the refused file. */
	private static JSONArray written(File logs, File refused) {
		try {
			for (File f : logs.listFiles())
				if (!f.equals(refused))
					return new JSONArray("[" + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) + "]");
		} catch (Exception e) {
			// not written yet
		}
		return new JSONArray();
	}

	@Test
	public void cachesScansAtAGoodFixLogsThemAndUploadsEarlierLogs() throws Exception {
		File logs = new File(app().getFilesDir(), "logs");
		logs.mkdirs();
		File accepted = new File(logs, "1000.txt");
		File refused = new File(logs, "1001.txt");
		write(accepted, EARLIER_ITEM);
		write(refused, "not a log");
		// The fix is set before startup so that every written item carries latitude 30.5.
		AppTestSupport.gpsFix(30.5, 40.5, 20);
		AppTestSupport.startApp();

		waitFor(() -> !accepted.exists());
		assertTrue(new HttpRequest().sendGet(
				"https://hotspots.example/aNearbyHotspots.php?ll=30.0,40.0&type=json").contains("Oasis"));
		// Checking after a pause shows the unparsable file is not simply deleted late.
		Thread.sleep(1000);
		assertTrue(refused.exists());

		// Best is seen first at -80 and later at -60. The written log must hold a single Best
		// entry, carrying -60.
		deliverScan(scan("Best", "40:00:00:00:00:00", "[WPA2-PSK-CCMP]", -80, 2412));
		List<ScanResult> scans = new ArrayList<>();
		scans.add(scan("Best", "40:00:00:00:00:00", "[WPA2-PSK-CCMP]", -60, 2412));
		scans.add(scan("Peer", "50:00:00:00:00:00", "[IBSS]", -50, 2412));
		for (int i = 1; i <= 150; i++)
			scans.add(scan("AP" + i, String.format("41:00:00:00:%02x:%02x", i / 256, i % 256), "[ESS]", -70, 2437));
		deliverScan(scans.subList(0, 140).toArray(new ScanResult[0]));
		// After 140 results no new log exists yet: the folder holds only the refused file.
		assertEquals(1, logs.list().length);
		// 152 results: Best, the ad-hoc Peer that is never written, and 150 APs. This gives the
		// 151 expected items.
		deliverScan(scans.toArray(new ScanResult[0]));

		// The file writer's timer may take part of the batch, and then the rest a tick later.
		waitFor(() -> written(logs, refused).length() == 151);
		JSONArray items = written(logs, refused);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			assertEquals("scan", item.getString("type"));
			JSONObject data = item.getJSONObject("data");
			assertEquals(30.5, data.getJSONObject("location").getDouble("latitude"), 1e-9);
			JSONObject ap = data.getJSONArray("scans").getJSONObject(0);
			assertTrue(!ap.getString("SSID").equals("Peer"));
			if (ap.getString("SSID").equals("Best"))
				assertEquals(-60, ap.getInt("level"));
		}
	}
}
