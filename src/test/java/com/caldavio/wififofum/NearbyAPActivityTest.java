/*
 * Tests the nearby access point map screen. Access points are first uploaded through the
 * contribute endpoint, then GPS fixes are fed in while the stub map's marker list is watched. A
 * fix is expected to fetch nearby points that replace the markers, and a fix that comes during a
 * running fetch is refused with a toast. When the contribution preference is off, the screen asks
 * before fetching.
 */
package com.caldavio.wififofum;

import static com.caldavio.wififofum.AppTestSupport.gpsFix;
import static com.caldavio.wififofum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.caldavio.shared.http.HttpRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Needs the replacement server (stubs/server.py) running. */
@RunWith(RobolectricTestRunner.class)
public class NearbyAPActivityTest {
	/** Contributes one access point to the server, as DLLog uploads it. */
	private static void contribute(String bssid, String ssid, double lat, double lon) {
		// Builds a scan item whose capabilities, level and frequency are fixed, so only BSSID,
		// SSID and position vary between calls.
		String item = "{\"type\":\"scan\",\"data\":{\"location\":{\"latitude\":" + lat
				+ ",\"longitude\":" + lon + "},\"scans\":[{\"BSSID\":\"" + bssid + "\",\"SSID\":\"" + ssid
				+ "\",\"capabilities\":\"[WPA2-PSK-CCMP]\",\"level\":-50,\"frequency\":2437}]}}";
		assertEquals("{\"success\": true}", new HttpRequest()
				.sendJSONStringPost("https://scans.example/contributescans.php", "[" + item + "]"));
	}

	private NearbyAPActivity openNearbyScreen() throws Exception {
		// Position 3 in the launcher list opens NearbyAPActivity, matching the screens array in
		// MainActivityTest.
		return AppTestSupport.openScreen(AppTestSupport.startApp().get(), 3, NearbyAPActivity.class).get();
	}

	private static GoogleMap map(NearbyAPActivity nearby) {
		// The stub map returns its live marker list, so a list fetched once reflects every later
		// addMarker and clear.
		return ((SupportMapFragment) nearby.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void fixesFetchNearbyHotspotsAsMarkers() throws Exception {
		contribute("10:00:00:00:00:01", "Harbour", 10.0, 20.0);
		contribute("10:00:00:00:00:02", "Quay", 10.001, 20.001);
		contribute("10:00:00:00:00:03", "Hill", 11.0, 20.0);
		NearbyAPActivity nearby = openNearbyScreen();
		List<MarkerOptions> markers = map(nearby).getMarkers();

		gpsFix(10.0, 20.0, 20);
		// This fix arrives while the first fetch is still running, so the toast refuses it, and
		// the two markers waited for next are Harbour and Quay, the points near the first fix.
		gpsFix(11.0, 20.0, 20);
		assertEquals("Already in progress", ShadowToast.getTextOfLatestToast());
		waitFor(() -> markers.size() == 2);
		assertTrue(markers.get(0).getSnippet().contains("\"SSID\":\"Harbour\"")
				|| markers.get(1).getSnippet().contains("\"SSID\":\"Harbour\""));

		gpsFix(11.0, 20.001, 20);
		// Only Hill lies near this fix, and the count falling from 2 to 1 shows the old markers
		// are cleared before the new ones are added.
		waitFor(() -> markers.size() == 1);
		assertEquals(11.0, markers.get(0).getPosition().latitude, 1e-9);
		assertTrue(markers.get(0).getSnippet().contains("\"SSID\":\"Hill\""));

		// Latitude 91 lies beyond the ±90 limit; the expected outcome is the failure toast, with
		// the previous single marker left in place.
		gpsFix(91.0, 20.0, 20);
		waitFor(() -> "Could not retrieve nearby items".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, markers.size());
	}

	@Test
	public void contributionOffAsksToEnableIt() throws Exception {
		contribute("20:00:00:00:00:01", "Lighthouse", -33.0, 151.0);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app());
		String key = AppTestSupport.app().getString(R.string.community_contribute_key);
		// commit() writes synchronously, so the screen opened next already reads contribution as
		// off.
		sp.edit().putBoolean(key, false).commit();
		NearbyAPActivity nearby = openNearbyScreen();
		List<MarkerOptions> markers = map(nearby).getMarkers();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click before the preference and the
		// toast are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sp.getBoolean(key, false));
		assertEquals("Could not get location for update", ShadowToast.getTextOfLatestToast());

		gpsFix(-33.0, 151.0, 20);
		waitFor(() -> markers.size() == 1);

		sp.edit().putBoolean(key, false).commit();
		// Turning contribution off mid-session makes the next fix raise a new dialog; declining it
		// leaves the preference off and the marker from the earlier fix untouched.
		gpsFix(-33.1, 151.0, 20);
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(again != dialog && again.isShowing());
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sp.getBoolean(key, true));
		assertEquals(1, markers.size());
	}
}
