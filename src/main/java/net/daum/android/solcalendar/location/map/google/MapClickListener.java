/*
 * Sends the coordinates of each tap on the Google map to the owning map screen's moveToLatLng.
 */
package net.daum.android.solcalendar.location.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * A tap on the map marks that point.
 */
class MapClickListener implements GoogleMap.OnMapClickListener {
	private final GoogleMapActivity activity;

	MapClickListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMapClick(LatLng point) {
		// The point is already a LatLng, so no conversion from screen pixels is needed here.
		activity.moveToLatLng(point);
	}
}
