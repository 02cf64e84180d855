package net.daum.android.solcalendar.location.map.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A venue of the venue search, with its street address.
 */
public class Place extends SearchResult {
	public String address;

	public Place(String name, String address, LatLng location) {
		super(name, location);
		this.address = address;
	}
}
