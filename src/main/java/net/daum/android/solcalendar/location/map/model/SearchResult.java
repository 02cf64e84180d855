package net.daum.android.solcalendar.location.map.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place found by a search: its name and position (null when the source gave none).
 */
public class SearchResult {
	public String name;
	public LatLng location;

	public SearchResult(String name, LatLng location) {
		this.name = name;
		this.location = location;
	}
}
