/*
 * Background details lookup. It formats the URL from the reference and the language, fetches and
 * parses the response, and turns the first row into a PlaceDetail that is passed to the activity
 * on the UI thread.
 */
package net.daum.android.solcalendar.location.map.google;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;

import net.daum.android.solcalendar.location.map.model.PlaceDetail;
import net.daum.android.solcalendar.location.provider.GoogleLocationApi;
import net.daum.android.solcalendar.util.HttpUtil;

/**
 * Fetches a place's details (arguments: reference, language, filled into the URL format) and
 * shows them; null when there are none.
 */
class PlaceDetailTask extends AsyncTask<String, Void, PlaceDetail> {
	private final GoogleMapActivity activity;
	private final String urlFormat;

	PlaceDetailTask(GoogleMapActivity activity, String urlFormat) {
		this.activity = activity;
		this.urlFormat = urlFormat;
	}

	@Override
	protected PlaceDetail doInBackground(String... params) {
		try {
			// The reference is URL-encoded and the language is inserted as given, so the format
			// needs two placeholders in that order.
			String url = String.format(urlFormat, Uri.encode(params[0]), params[1]);
			Cursor cursor = GoogleLocationApi.parseDetails(HttpUtil.fetch(new URL(url)));
			if (cursor == null) {
				return null;
			}
			try {
				// An empty cursor also gives null, so the activity sees null both for a failed
				// parse and for no result.
				if (!cursor.moveToFirst()) {
					return null;
				}
				// Only the first row is read: column 2 becomes the text, and columns 4 and 5
				// become latitude and longitude.
				return new PlaceDetail(cursor.getString(2), new LatLng(cursor.getDouble(4), cursor.getDouble(5)));
			} finally {
				// Closes the cursor on the early null return as well as on success.
				cursor.close();
			}
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(PlaceDetail result) {
		activity.showPlaceDetail(result);
	}
}
