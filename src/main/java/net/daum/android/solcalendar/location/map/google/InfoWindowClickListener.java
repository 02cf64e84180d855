package net.daum.android.solcalendar.location.map.google;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * A tap on the marker's window (which invites it) picks the place, as done does.
 */
class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
	private final GoogleMapActivity activity;

	InfoWindowClickListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		MapActionBarCallback.returnLocation(activity, activity.getApplicationContext());
	}
}
