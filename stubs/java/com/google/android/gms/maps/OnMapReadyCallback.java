/*
 * Stand-in for Google Maps (play-services-maps), which needs Google's services that no machine
 * here has. It draws nothing: it keeps only what the app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
