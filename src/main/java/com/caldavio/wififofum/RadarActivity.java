/*
 * Hosts the radar view and passes it the latest scan results. It listens to the model only between
 * onResume and onPause, so it gets no updates while not in the foreground.
 */
package com.caldavio.wififofum;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.os.Bundle;

import java.util.List;

public class RadarActivity extends Activity implements ScanModelListener {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.radar);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ScanModel.getInstance().addModelListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		ScanModel.getInstance().removeModelListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void modelChanged(ScanModel model) {
		List<ScanResult> results = model.scanResults.getValue();
		// The view is looked up on every update; this needs the radar layout set in onCreate.
		RadarView rv = (RadarView) findViewById(R.id.radar);
		rv.updateScanResults(results);

	}

}
