/*
 * Background reverse geocoding. The caller passes the point both to the constructor and as format
 * arguments; the task fetches and parses the web response, and onPostExecute stores the first
 * row's address on the activity. The marked place's label changes only if the place still sits at
 * the same coordinates, and finishMarkerUpdate runs in every case.
 */
package net.daum.android.solcalendar.location.map.google;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import net.daum.android.solcalendar.location.provider.GoogleLocationApi;
import net.daum.android.solcalendar.util.HttpUtil;

/**
 * The web geocoder's address of a point (arguments: latitude, longitude, language, filled into
 * the URL format), for when the device's geocoder failed: it becomes the marked place's address
 * and the marker's title.
 */
class ReverseGeocodeTask extends AsyncTask<String, Void, String> {
	private final GoogleMapActivity activity;
	private final String urlFormat;
	/**
	 * The coordinates are kept so that, once the answer arrives, it can be checked that the marked
	 * place has not moved.
	 */
	private final double latitude;
	private final double longitude;

	ReverseGeocodeTask(GoogleMapActivity activity, String urlFormat, double latitude, double longitude) {
		this.activity = activity;
		this.urlFormat = urlFormat;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// All the string arguments fill the format in order; for example, "37.5", "127.0" and
			// "ko" fill three placeholders.
			Cursor cursor = GoogleLocationApi.parseGeocode(HttpUtil.fetch(new URL(String.format(urlFormat, (Object[]) params))));
			if (cursor == null) {
				return null;
			}
			try {
				// Column 3 of the first row is the address; no rows gives null.
				return cursor.moveToFirst() ? cursor.getString(3) : null;
			} finally {
				cursor.close();
			}
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String address) {
		if (!TextUtils.isEmpty(address)) {
			activity.locationAddress = address;
			// An exact double comparison: a later move changes the coordinates, so a late answer
			// leaves the newer place untouched.
			if (activity.locationHistory != null && activity.locationHistory.getLat() == latitude
					&& activity.locationHistory.getLng() == longitude) {
				activity.locationHistory.location = GoogleMapActivity.joinAddress(activity.locationName, address);
			}
		}
		// Also called when no address came back, so the marker update is always completed.
		activity.finishMarkerUpdate(null);
	}
}
