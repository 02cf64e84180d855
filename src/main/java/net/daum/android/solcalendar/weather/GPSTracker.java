/*
 * Obtains a device location through Google Play services' LocationClient, or through the platform
 * LocationManager when Play services are unavailable or fail to connect. The platform path tries
 * the network provider first and then GPS. startTracker picks the path and returns whatever
 * location is known at that moment, which may be null. Connection results and updates arrive later
 * through callbacks that write the shared location field. Unless isTracking was passed as true,
 * the first non-null location stops every update source through stopUsingGPS.
 */
package net.daum.android.solcalendar.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import net.daum.android.solcalendar.util.DebugUtils;

public class GPSTracker implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = GPSTracker.class.getSimpleName();
	private static final boolean DEBUG = false;
	private final Context mContext;

	private static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	/**
	 * 1000 × 5 = 5000 ms between requested Play services updates; the fastest interval is 1000 × 1
	 * = 1000 ms.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
			* UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
			* FASTEST_INTERVAL_IN_SECONDS;

	/**
	 * Zero distance and zero time let platform providers report as often as they produce fixes.
	 */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
	private static final long MIN_TIME_BW_UPDATES = 0 * 60 * 1000;

	// flag for GPS status
	boolean isGPSEnabled = false;

	// flag for network status
	boolean isNetworkEnabled = false;

	// flag for location availability
	boolean canGetLocation = false;

	boolean isTracking = false;

	Location location;

	protected LocationManager locationManager;

	protected LocationClient locationClient;

	public GPSTracker(Context context, boolean isTracking) {
		this.mContext = context;
		this.isTracking = isTracking;
	}

	public GPSTracker(Context context) {
		this(context, false);
	}

	/**
	 * The result reflects only what was known synchronously; later fixes are read through
	 * getLocation.
	 */
	public Location startTracker() {
		if (googlePlayServicesConnected()) {
			traceLocationByPlayService();
		} else {
			traceLocation();
		}
		return location;
	}

	private void traceLocationByPlayService() {
		locationClient = new LocationClient(mContext, this, this);
		// connect returns before the connection completes, so this check is typically false and
		// the location then arrives in onConnected.
		locationClient.connect();

		if (locationClient.isConnected()) {
			location = locationClient.getLastLocation();
		}

		if (!isTracking && location != null) {
			stopUsingGPS();
		}
	}

	private void traceLocation() {
		try {
			locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);

			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (isGPSEnabled || isNetworkEnabled) {
				this.canGetLocation = true;
				// GPS updates are requested only when the network provider is off or gave no
				// last-known location.
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
				if (isGPSEnabled) {
					if (location == null) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!isTracking && location != null) {
			stopUsingGPS();
		}
	}

	/**
	 * Removes platform updates and, if the Play services client is connected, its updates as well,
	 * then disconnects it; each step is skipped when its client was never created.
	 */
	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}

		if (locationClient != null) {
			if (locationClient.isConnected()) {
				try {
					locationClient.removeLocationUpdates(mGmsLocationListener);
				} catch (Exception e) {
					DebugUtils.e(TAG, e.getMessage(), e);
				}
				locationClient.disconnect();
			}
		}
	}

	public Location getLocation() {
		return location;
	}

	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	public boolean googlePlayServicesConnected() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mContext);
		// Only SUCCESS counts; any other availability code sends startTracker to the platform
		// providers.
		return resultCode == ConnectionResult.SUCCESS;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;

		if (!isTracking && location != null) {
			stopUsingGPS();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Receives Play services updates requested in onConnected and stops them after the first fix
	 * unless tracking.
	 */
	com.google.android.gms.location.LocationListener mGmsLocationListener = new com.google.android.gms.location.LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			GPSTracker.this.location = location;

			if (!isTracking && GPSTracker.this.location != null) {
				stopUsingGPS();
			}
		}
	};

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		// A failed Play services connection falls back to the platform providers.
		traceLocation();
	}

	@Override
	public void onConnected(Bundle arg0) {
		LocationRequest locationRequest = LocationRequest.create();
		// High-accuracy updates every 5000 ms, accepted at most every 1000 ms.
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(UPDATE_INTERVAL);
		locationRequest.setFastestInterval(FASTEST_INTERVAL);

		try {
			if (locationClient.isConnected()) {
				locationClient.requestLocationUpdates(locationRequest,
						mGmsLocationListener);
			}
			// The last known location is read even when the update request was skipped, and it may
			// be null.
			location = locationClient.getLastLocation();

			if (location != null && !isTracking) {
				stopUsingGPS();
			}
		} catch (Exception e) {
			DebugUtils.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onDisconnected() {

	}
}
