package net.daum.android.solcalendar.location.map.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * The details of one place of the places API: its name and position.
 */
public class PlaceDetail {
	public String name;
	public LatLng location;

	public PlaceDetail(String name, LatLng location) {
		this.name = name;
		this.location = location;
	}
}
