/*
 * Background venue search. doInBackground fetches the URL, parses the response into a cursor and
 * copies each row into a Place. onPostExecute then hands the list, or null, to the activity on the
 * UI thread.
 */
package net.daum.android.solcalendar.location.map.google;

import android.database.Cursor;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.daum.android.solcalendar.location.map.model.Place;
import net.daum.android.solcalendar.location.provider.FoursquareLocationApi;
import net.daum.android.solcalendar.util.HttpUtil;

/**
 * Runs a venue search URL and lists the venues found (null when the search failed).
 */
class FoursquareSearchTask extends AsyncTask<Void, Void, ArrayList<Place>> {
	private final GoogleMapActivity activity;
	private final String url;

	FoursquareSearchTask(GoogleMapActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	protected ArrayList<Place> doInBackground(Void... params) {
		try {
			// A malformed URL is caught below and gives null, the same as a parse that returns no
			// cursor.
			Cursor cursor = FoursquareLocationApi.parseSearch(HttpUtil.fetch(new URL(url)));
			if (cursor == null) {
				return null;
			}
			ArrayList<Place> places = new ArrayList<Place>();
			try {
				while (cursor.moveToNext()) {
					// Columns 2 and 3 are the two text fields, and columns 4 and 5 are latitude
					// and longitude.
					places.add(new Place(cursor.getString(2), cursor.getString(3), new LatLng(cursor.getDouble(4), cursor.getDouble(5))));
				}
			} finally {
				// Runs whether the loop ends normally or throws, so the cursor is never left open.
				cursor.close();
			}
			return places;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<Place> result) {
		activity.showSearchResults(result);
	}
}
