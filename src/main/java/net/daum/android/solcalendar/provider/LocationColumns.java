package net.daum.android.solcalendar.provider;

import android.net.Uri;

/**
 * The location history (table "location" of the app's own provider, rows of LocationHistory).
 */
public final class LocationColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + Contract.AUTHORITY + "/location");
	public static final String ID = "_id";
	public static final String LOCATION = "location";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "lng";
	public static final String COUNTRY = "country";
	public static final String CREATED = "created";

	private LocationColumns() {
	}
}
