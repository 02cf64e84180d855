/*
 * Lists weather cursor rows on the sample screen; SimpleCursorAdapter copies each column named in
 * from into the view with the matching id in to.
 */
package net.daum.android.solcalendar.weather;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * The sample screen's list of weather rows.
 */
class ForecastAdapter extends SimpleCursorAdapter {

	ForecastAdapter(SampleForecastActivity activity, Context context, int layout, Cursor cursor, String[] from, int[] to,
			int flags) {
		super(context, layout, cursor, from, to, flags);
	}
}
