/*
 * Checks that the radar view draws from the latest scan. The connected BSSID is set on the shadow
 * WifiManager, and two access points are delivered. The canvas must then show the back background
 * bitmap with one path and one label per access point, in scan order.
 */
package com.caldavio.wififofum;

import static com.caldavio.wififofum.AppTestSupport.deliverScan;
import static com.caldavio.wififofum.AppTestSupport.scan;
import static com.caldavio.wififofum.AppTestSupport.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
	@Test
	public void eachScanRedrawsOneMarkPerAccessPoint() throws Exception {
		WifiInfo connected = ShadowWifiInfo.newInstance();
		// This BSSID matches the first scanned network, which is why that network's mark is
		// expected filled white while the other is a green outline.
		shadowOf(connected).setBSSID("00:11:22:33:44:55");
		shadowOf(wifi()).setConnectionInfo(connected);
		RadarActivity radar = AppTestSupport.openScreen(AppTestSupport.startApp().get(), 1,
				RadarActivity.class).get();
		RadarView view = radar.findViewById(R.id.radar);

		deliverScan(scan("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
				scan("Free", "aa:aa:aa:aa:aa:aa", "[ESS]", -70, 2412));

		// The 240×240 bitmap only gives the canvas a surface to draw on; ShadowCanvas records each
		// draw call so counts and paints can be asserted.
		Canvas canvas = new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertTrue(drawn.getDescription().contains("Bitmap for resource:com.caldavio.wififofum:drawable/back"));
		assertEquals(2, drawn.getPathPaintHistoryCount());
		assertEquals(2, drawn.getTextHistoryCount());
		assertEquals("Home", drawn.getDrawnTextEvent(0).text);
		assertEquals("Free", drawn.getDrawnTextEvent(1).text);
		Paint home = drawn.getDrawnPathPaint(0);
		assertEquals(Color.WHITE, home.getColor());
		assertEquals(Paint.Style.FILL, home.getStyle());
		Paint free = drawn.getDrawnPathPaint(1);
		assertEquals(Color.rgb(59, 234, 110), free.getColor());
		assertEquals(Paint.Style.STROKE, free.getStyle());
	}
}
