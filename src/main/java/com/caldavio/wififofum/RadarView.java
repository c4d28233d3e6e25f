/*
 * Draws access points as small triangles over a background bitmap stretched to fill the view.
 * updateScanResults stores the list and asks for a redraw. onDraw then places each result on a ray
 * from the center. Its distance is the negated signal level, limited to 0–120 px, and each next
 * result is turned 40 degrees further. The connected access point is drawn white and the rest
 * green. Open networks are drawn as outlines and secured ones filled.
 */
package com.caldavio.wififofum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.View;

import com.caldavio.shared.ScanResultUtil;

import java.util.List;

public class RadarView extends View {

	private List<ScanResult> scanResults;
	private final Paint mPaint = new Paint();
	private Bitmap bmpBackground;
	private WifiManager wifiManager;

	int highest = Integer.MAX_VALUE;
	int lowest = Integer.MIN_VALUE;

	public RadarView(Context context) {
		super(context);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (Constants.isAdVersion(context)) {
			bmpBackground = BitmapFactory.decodeResource(getResources(),
					R.drawable.backad);
		} else {
			bmpBackground = BitmapFactory.decodeResource(getResources(),
					R.drawable.back);
		}
	}

	public RadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (Constants.isAdVersion(context)) {
			bmpBackground = BitmapFactory.decodeResource(getResources(),
					R.drawable.backad);
		} else {
			bmpBackground = BitmapFactory.decodeResource(getResources(),
					R.drawable.back);
		}
	}

	/**
	 * postInvalidate can be called off the UI thread; the actual drawing happens later in onDraw.
	 */
	public void updateScanResults(List<ScanResult> results) {
		scanResults = results;
		postInvalidate();
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mPaint.setAntiAlias(true);
		
		// draw background
		Rect srcRect = new Rect(0, 0, bmpBackground.getWidth(),
				bmpBackground.getHeight());
		Rect destRect = new Rect(0, 0, getWidth(), getHeight());
		
		canvas.drawBitmap(bmpBackground, srcRect, destRect, mPaint);

		if (scanResults != null) {
			float x, y;
			int angle = 0;
			int radius;
			double rads;
			int strength;
			double percent = 0.0;
			int range = highest - lowest;
			int maxradius = 120;
			// -rssi is a positive integer so divide by the total distance to
			// get percentage
			mPaint.setAntiAlias(true);
			for (int i = 0; i < scanResults.size(); i++) {
				ScanResult sr = scanResults.get(i);

				mPaint.setColor(Color.rgb(59, 234, 110));
				
				// The connected access point is found by a case-insensitive BSSID match with the
				// current connection.
				if (sr.BSSID.equalsIgnoreCase(wifiManager.getConnectionInfo().getBSSID()))
					mPaint.setColor(Color.WHITE);

				strength = sr.level;
				strength = strength - lowest;
				percent = ((double) strength / range) * 100;

				// A weaker signal sits farther out. A level of -70 gives 70 px, -150 is limited to
				// 120 px, and a positive level is limited to 0.
				radius = sr.level * -1;

				if (radius > maxradius)
					radius = maxradius;

				if (radius < 0)
					radius = 0;

				// The first result sits at 0 degrees, to the right of the center. Screen y grows
				// downward, so -40 moves the next one up and to the left. After nine results the
				// angle reaches -360 and positions repeat.
				rads = (Math.PI / 180) * (angle);

				x = (float) ((radius * Math.cos(rads)) + (getWidth() / 2));
				y = (float) ((radius * Math.sin(rads)) + (getHeight() / 2));

				if (!ScanResultUtil.hasSecurity(sr))
					mPaint.setStyle(Paint.Style.STROKE);
				else
					mPaint.setStyle(Paint.Style.FILL);

				Path path = new Path();
				int pointerWidth = 10;
				int pointerHeight = 10;
				// Triangle with its left corner on the point, its top 5 px right and 10 px up, and
				// its right corner 10 px right.
				path.moveTo(x, y);
				path.lineTo(x + pointerWidth / 2, y - pointerHeight);
				path.lineTo(x + pointerWidth, y);
				path.lineTo(x, y);
				canvas.drawPath(path, mPaint);

				mPaint.setTextSize(20);
				// The SSID is drawn 15 px right of and 10 px below the point, in the same colour
				// and style as its marker.
				canvas.drawText(sr.SSID, 15 + x, 10 + y, mPaint);

				angle -= 40;
			}
		}

		System.gc();
	}

}
