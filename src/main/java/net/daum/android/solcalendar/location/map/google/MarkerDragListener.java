package net.daum.android.solcalendar.location.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * A dragged marker marks the point where it is dropped, as a pick on the map.
 */
class MarkerDragListener implements GoogleMap.OnMarkerDragListener {
	private final GoogleMapActivity activity;

	MarkerDragListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		activity.fromSearch = false;
		activity.updateMarker(marker);
	}
}
