package net.daum.android.solcalendar.location.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * A tap on a marker shows its title; the map's own handling (centring) still runs.
 */
class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
	private final GoogleMapActivity activity;

	MarkerClickListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		return false;
	}
}
