/*
 * Drives the networks list screen through delivered scans, the secure filter preference, the RSSI
 * or bars menu toggle, and the tap-to-connect dialogs. Before each test the app is launched afresh
 * and the screen is opened from launcher position 0. Rows are built straight from the list adapter
 * so their views can be inspected, and connections are checked against the shadow WifiManager's
 * saved configurations.
 */
package com.caldavio.wififofum;

import static com.caldavio.wififofum.AppTestSupport.deliverScan;
import static com.caldavio.wififofum.AppTestSupport.scan;
import static com.caldavio.wififofum.AppTestSupport.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworksActivityTest {
	/**
	 * Kept so that tests can drive lifecycle steps such as pause, resume and destroy on this same
	 * screen.
	 */
	private ActivityController<NetworksActivity> controller;
	private NetworksActivity networks;

	private static final ScanResult OPEN = scan("Free", "aa:aa:aa:aa:aa:aa", "[ESS]", -70, 2412);
	private static final ScanResult HOME = scan("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437);

	@Before
	public void openNetworksScreen() throws Exception {
		controller = AppTestSupport.openScreen(AppTestSupport.startApp().get(), 0, NetworksActivity.class);
		networks = controller.get();
	}

	private View row(int position) {
		// Passing null as convertView makes the adapter inflate a new row for the position.
		return networks.getListAdapter().getView(position, null, networks.getListView());
	}

	private static int imageOf(View row, int id) {
		ImageView image = row.findViewById(id);
		// Yields the resource id the drawable was created from, so icons are compared by resource,
		// not by pixels.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static String textOf(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsAccessPointsPassingTheFilterAndAllOnResume() {
		deliverScan(OPEN, HOME);

		// By default the filter passes open and secured networks.
		assertEquals(2, networks.getListAdapter().getCount());
		View row = row(1);
		assertEquals("Home", textOf(row, R.id.ssid));
		assertEquals("00:11:22:33:44:55", textOf(row, R.id.bssid));
		assertEquals(R.drawable.ic_lock_lock, imageOf(row, R.id.lock));
		// Level -50 shows as airport4, and 2437 MHz shows as channel 6, since (2437 − 2407) / 5 =
		// 6.
		assertEquals(R.drawable.airport4, imageOf(row, R.id.levelIcon));
		assertEquals("6", textOf(row, R.id.frequency));

		// With the secure switch off only open networks pass.
		PreferenceManager.getDefaultSharedPreferences(networks).edit()
				.putBoolean(networks.getString(R.string.filters_secure_key), false).commit();
		deliverScan(OPEN, HOME);
		assertEquals(1, networks.getListAdapter().getCount());
		assertEquals("Free", textOf(row(0), R.id.ssid));

		// The secure switch is still off, yet after pause and resume the adapter again holds both
		// networks, so a resume shows the last scan unfiltered.
		controller.pause().resume();
		assertEquals(2, networks.getListAdapter().getCount());
		View open = row(0);
		assertEquals(R.drawable.ic_open, imageOf(open, R.id.lock));
		assertEquals(R.drawable.airport2, imageOf(open, R.id.levelIcon));

		// A closed screen no longer follows the scans.
		ListAdapter shown = networks.getListAdapter();
		controller.pause().stop().destroy();
		deliverScan(HOME);
		// After destroy, a new scan must leave the adapter alone, so the same instance is
		// expected.
		assertSame(shown, networks.getListAdapter());
	}

	@Test
	public void menuTogglesBetweenBarsAndRssi() {
		deliverScan(HOME);
		RoboMenu menu = new RoboMenu(networks);
		networks.onCreateOptionsMenu(menu);
		// The toggle is found by the item id 1 that the activity gives it.
		MenuItem item = menu.findItem(1);
		assertEquals("Show RSSI", item.getTitle());

		networks.onOptionsItemSelected(item);
		// Choosing RSSI stores "2" under the signal options key. The title and icon then offer the
		// other mode, and the row shows the raw level as text.
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(networks)
				.getString(networks.getString(R.string.signal_options_key), null));
		assertEquals("Show signal bars", item.getTitle());
		assertEquals(R.drawable.airporticon, shadowOf(item.getIcon()).getCreatedFromResId());
		assertEquals("-50", textOf(row(0), R.id.level));

		networks.onOptionsItemSelected(item);
		assertEquals("Show RSSI", item.getTitle());
		assertEquals(R.drawable.airport4, imageOf(row(0), R.id.levelIcon));
	}

	private AlertDialog tapRowAndConnect(int position) {
		shadowOf(networks.getListView()).performItemClick(position);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Access Point", shadowOf(dialog).getTitle().toString());
		ListView details = (ListView) shadowOf(dialog).getView();
		assertEquals(4, details.getAdapter().getCount());
		assertEquals("Home", details.getAdapter().getItem(1));
		// Connect is the details dialog's positive button; after idling, the latest dialog is
		// whatever the connect step opened, a password prompt or another dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void tappedSecuredNetworkConnectsWithTypedPassword() {
		deliverScan(OPEN, HOME);

		AlertDialog password = tapRowAndConnect(1);
		((EditText) password.findViewById(R.id.password)).setText("secret");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<WifiConfiguration> saved = wifi().getConfiguredNetworks();
		assertEquals(1, saved.size());
		// WifiConfiguration holds the SSID and the key wrapped in double quotes, the platform's
		// form for text values.
		assertEquals("\"Home\"", saved.get(0).SSID);
		assertEquals("\"secret\"", saved.get(0).preSharedKey);
		assertEquals("Connected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedConfigurationIsUsedWithoutAskingForPassword() {
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		int id = wifi().addNetwork(home);
		deliverScan(HOME);

		AlertDialog last = tapRowAndConnect(0);

		// A saved configuration with a matching SSID is reused: no password field appears, no
		// entry is added, and the saved networkId stays the only one.
		assertTrue(last.findViewById(R.id.password) == null);
		assertEquals(1, wifi().getConfiguredNetworks().size());
		assertEquals(id, wifi().getConfiguredNetworks().get(0).networkId);
		assertEquals("Connected", ShadowToast.getTextOfLatestToast());
	}
}
