/*
 * Shows access points near the user as markers on a Google map, fetched from a web service for the
 * current location. Location updates from the GPS and network providers start in onResume and stop
 * in onPause. Each fix is stored, and a move of more than 50 m since the last refresh calls
 * refreshNearbyItems. A refresh runs only when the community-contribute preference is on;
 * otherwise the enable dialog appears. The refreshing flag blocks overlapping requests until the
 * async response clears it, and each response replaces every marker on the map.
 */
package com.caldavio.wififofum;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.caldavio.shared.AsyncJSONArrayRequest;
import com.caldavio.shared.AsyncJSONArrayRequestListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that displays nearby access points as markers on a Google map.
 */
public class NearbyAPActivity extends FragmentActivity implements
		OnMapReadyCallback,
		LocationListener,
		LocationSource.OnLocationChangedListener {

	/**
	 * Set from getMap in onCreate and replaced when onMapReady delivers the map.
	 */
	private GoogleMap map;
	private LocationManager locationManager;
	private LocationSource.OnLocationChangedListener listener;
	private Location currentLocation = null;
	private Location lastRefreshLocation = null;
	private boolean showingEnableDialog;
	private boolean refreshing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_ap);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		mapFragment.getMapAsync(this);

		map = mapFragment.getMap();
		map.getUiSettings().setAllGesturesEnabled( true );
		map.getUiSettings().setMyLocationButtonEnabled( true );
		map.setMyLocationEnabled( true );
		map.getUiSettings().setZoomControlsEnabled( true );

		// Get AP state from preferences before starting scans
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference counts as on when it has never been set.
		boolean contributeScans = sp.getBoolean( getString( R.string.community_contribute_key ), true );
		locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );
		if( ! contributeScans ) {
			showContributeDialog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clearing the last refresh point makes the first fix after resuming always reload the
		// markers.
		lastRefreshLocation = null;
		activate( this );
	}

	@Override
	public void onPause() {
		super.onPause();

		deactivate();
	}

	/**
	 * Uses the same registration as the logging screen: GPS with a 10 m minimum distance, and
	 * network at most every 10000 ms, each only when the provider exists and permission is
	 * granted.
	 */
	public void activate(LocationSource.OnLocationChangedListener listener ) {
		this.listener = listener;
		LocationProvider usingProvider = locationManager.getProvider( LocationManager.GPS_PROVIDER );
		if (usingProvider != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(
					usingProvider.getName(), 0, 10, this );
		}
		LocationProvider usingProvider2 = locationManager.getProvider( LocationManager.NETWORK_PROVIDER );
		if (usingProvider2 != null
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 10000, 0, this );
		}
	}

	public void deactivate() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		currentLocation = location;

		// refresh nearby pins on every 50 metres move
		if( this.lastRefreshLocation == null || this.lastRefreshLocation.distanceTo( location ) > 50 ) {
			this.lastRefreshLocation = location;
			refreshNearbyItems();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nothing for now.
	}

	@Override
	public void onProviderEnabled(String provider) {
		// nothing for now.
	}

	@Override
	public void onProviderDisabled(String provider) {
		// nothing for now.
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
	}

	public void showContributeDialog() {
		// The flag stops repeated refreshes from stacking several enable dialogs on screen.
		if( ! this.showingEnableDialog ) {
			this.showingEnableDialog = true;
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			final String contributeKey = getString(R.string.community_contribute_key);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You must enable the community setting in the menu to enable this feature. With out user contributions this feature would not be possible.")
					.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean(contributeKey, true);
							// commit writes the preference synchronously, so the
							// refreshNearbyItems call that follows reads it as true.
							editor.commit();
							refreshNearbyItems();
							showingEnableDialog = false;
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
							showingEnableDialog = false;
						}
					});
			builder.create();
			builder.show();
		}
	}
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread.
	 */
	final Handler mHandler = new Handler();

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	final Runnable mInProgressMessage = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(),
					"Already in progress", Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * With no fix yet, it shows a toast and clears refreshing so a later refresh can run.
	 * Otherwise it requests nearby items for the fix's latitude and longitude, passed as the ll
	 * query value, for example "ll=51.5,-0.12".
	 */
	private void updateResultsInUi() {
		Location location = currentLocation;
		if( location == null ) {
			Toast.makeText(getBaseContext(),
					"Could not get location for update", Toast.LENGTH_SHORT)
					.show();
			refreshing = false;
		} else {
			double lat = currentLocation.getLatitude();
			double lon = currentLocation.getLongitude();
			String url = "https://hotspots.example/aNearbyHotspots.php?ll=" + lat + "," + lon + "&type=json";
			AsyncJSONArrayRequest request =  new AsyncJSONArrayRequest(new AsyncJSONArrayRequestListener() {
				@Override
				public void requestComplete(AsyncJSONArrayRequest request, JSONArray data) {
					if (data == null) {
						Toast.makeText(getBaseContext(),
								"Could not retrieve nearby items", Toast.LENGTH_SHORT)
								.show();
					} else {
						// Clearing first stops markers from piling up across refreshes.
						map.clear();
						ArrayList<MarkerOptions> markers = new ArrayList<>();
						for (int i = 0; i < data.length(); i++) {
							// An entry that lacks latitude, longitude or SSID_STR throws
							// JSONException, and only that entry is skipped.
							try {
								JSONObject h = data.getJSONObject(i);
								String lat = h.getString("latitude");
								String lon = h.getString("longitude");
								String ssid = h.getString("SSID_STR");
								JSONObject apData = new JSONObject();
								apData.put("SSID", h.get("ssid"));
								apData.put("Location", lat + ", " + lon);
								apData.put("Security", h.get("security"));
								LatLng point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
								MarkerOptions marker = new MarkerOptions()
										.position(point)
										.snippet(apData.toString());
								markers.add(marker);

								map.addMarker(marker);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					// Reached for both a failed and a successful response, so a new refresh is
					// allowed again.
					refreshing = false;
				}
			});
			request.execute( new String[] { url } );
		}
	}

	/**
	 * If the preference is off, the dialog is shown. If a request is already running, an "Already
	 * in progress" toast is shown. Otherwise the flag is set and the request is posted to the main
	 * thread.
	 */
	private void refreshNearbyItems() {
		// Get AP state from preferences before starting scans
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean contributeScans = sp.getBoolean(getString(R.string.community_contribute_key), true);
		if( ! contributeScans ) {
			showContributeDialog();
		} else if( this.refreshing ) {
			// no two refreshes allowed at once
			mHandler.post(mInProgressMessage);
		} else {
			try {
				this.refreshing = true;

				mHandler.post( mUpdateResults );
			} catch( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}
}
