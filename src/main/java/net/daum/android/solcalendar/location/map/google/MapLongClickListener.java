/*
 * Sends the coordinates of each long press on the Google map to moveToLatLng, the same call
 * MapClickListener makes for a tap.
 */
package net.daum.android.solcalendar.location.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * A long press on the map marks that point.
 */
class MapLongClickListener implements GoogleMap.OnMapLongClickListener {
	private final GoogleMapActivity activity;

	MapLongClickListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMapLongClick(LatLng point) {
		activity.moveToLatLng(point);
	}
}
