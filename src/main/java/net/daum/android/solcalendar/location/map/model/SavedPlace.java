package net.daum.android.solcalendar.location.map.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.provider.LocationColumns;

/**
 * A place of the location history with its country, newest first; a map opens at one of the
 * device's country.
 */
public class SavedPlace {
	public String countryCode;
	public Double latitude;
	public Double longitude;

	/** Rows without a country or without a saved position (Double.MIN_VALUE) are left out. */
	public static Iterable<SavedPlace> loadAll(Context context) {
		List<SavedPlace> places = new ArrayList<SavedPlace>();
		Cursor cursor = context.getContentResolver().query(LocationColumns.CONTENT_URI,
				new String[] { LocationColumns.COUNTRY, LocationColumns.LATITUDE, LocationColumns.LONGITUDE },
				LocationColumns.COUNTRY + " IS NOT NULL", null, LocationColumns.CREATED + " DESC");
		if (cursor == null) {
			return places;
		}
		try {
			while (cursor.moveToNext()) {
				SavedPlace place = new SavedPlace();
				place.countryCode = cursor.getString(0);
				place.latitude = cursor.getDouble(1);
				place.longitude = cursor.getDouble(2);
				if (place.latitude != Double.MIN_VALUE && place.longitude != Double.MIN_VALUE) {
					places.add(place);
				}
			}
		} finally {
			cursor.close();
		}
		return places;
	}
}
