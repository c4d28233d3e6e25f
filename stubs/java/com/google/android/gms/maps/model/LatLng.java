/*
 * Stand-in for Google Maps (play-services-maps), which needs Google's services that no machine
 * here has. It draws nothing: it keeps only what the app calls.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
