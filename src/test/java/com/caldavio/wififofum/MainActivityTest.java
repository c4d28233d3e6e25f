/*
 * Drives the launcher screen under Robolectric. It checks that a delivered scan reaches the shared
 * ScanModel singleton, and that an opened NetworksActivity lists a later scan at position 0. It
 * then clicks each launcher row in turn and checks which screen it starts.
 */
package com.caldavio.wififofum;

import static com.caldavio.wififofum.AppTestSupport.deliverScan;
import static com.caldavio.wififofum.AppTestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startFeedsScansToTheModelAndReachesEachScreen() throws Exception {
		Activity launcher = AppTestSupport.startApp().get();

		deliverScan(scan("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437));
		assertEquals("Home", ScanModel.getInstance().scanResults.getValue().get(0).SSID);

		NetworksActivity networks =
				AppTestSupport.openScreen(launcher, 0, NetworksActivity.class).get();
		deliverScan(scan("Cafe", "66:77:88:99:aa:bb", "[WPA-PSK-TKIP][ESS]", -60, 2412));
		assertEquals("Cafe", ((android.net.wifi.ScanResult) networks.getListAdapter().getItem(0)).SSID);

		// Position i of the launcher list must start screens[i], so a change to the launcher's row
		// order means reordering this array.
		Class<?>[] screens = { NetworksActivity.class, RadarActivity.class, LoggingActivity.class,
				NearbyAPActivity.class };
		ListView list = launcher.findViewById(android.R.id.list);
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			// getNextStartedActivity consumes the recorded intent, so each pass sees only the
			// intent its own click started.
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}
}
