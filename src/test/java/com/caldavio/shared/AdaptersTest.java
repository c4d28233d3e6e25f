/*
 * Checks with Robolectric that ClassArrayAdapter and HashMapAdapter fill each row's views from the
 * values named by KEYS. ClassArrayAdapter reads an object's public fields and HashMapAdapter reads
 * map entries.
 */
package com.caldavio.shared;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.TextView;

import com.caldavio.wififofum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	/**
	 * KEYS[i] is shown in VIEWS[i], so SSID goes to text1 and BSSID goes to text2.
	 */
	private static final String[] KEYS = { "SSID", "BSSID" };
	private static final int[] VIEWS = { R.id.text1, R.id.text2 };

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ScanResult scan(String ssid, String bssid) {
		ScanResult sr = new ScanResult();
		sr.SSID = ssid;
		sr.BSSID = bssid;
		return sr;
	}

	@Test
	public void classArrayAdapterShowsNamedPublicFields() {
		ClassArrayAdapter<ScanResult> adapter = new ClassArrayAdapter<>(RuntimeEnvironment.getApplication(),
				R.layout.scanresult, Arrays.asList(scan("Home", "00:11"), scan(null, "22:33")), KEYS, VIEWS);

		// With a null convertView the adapter must create the row itself.
		View row = adapter.getView(0, null, null);
		assertEquals("Home", text(row, R.id.text1));
		assertEquals("00:11", text(row, R.id.text2));

		// A null field leaves the recycled view's text as it was.
		adapter.getView(1, row, null);
		assertEquals("Home", text(row, R.id.text1));
		assertEquals("22:33", text(row, R.id.text2));
	}

	@Test
	public void hashMapAdapterShowsValuesOfNamedKeys() {
		HashMap<String, Object> item = new HashMap<>();
		item.put("SSID", "Cafe");
		// The value is an Integer, so the expected "42" shows that non-string values appear in
		// their string form.
		item.put("BSSID", 42);
		HashMapAdapter<HashMap<String, Object>> adapter = new HashMapAdapter<>(
				RuntimeEnvironment.getApplication(), R.layout.scanresult, Arrays.asList(item), KEYS, VIEWS);

		View row = adapter.getView(0, null, null);
		assertEquals("Cafe", text(row, R.id.text1));
		assertEquals("42", text(row, R.id.text2));
	}
}
