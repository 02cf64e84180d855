package net.daum.android.solcalendar.weather;

import android.database.MatrixCursor;
import android.os.Bundle;

import java.util.List;

/**
 * Weather entries as the rows of the weather provider, in the order given; the place rides in the
 * extras (name, cityId, lat, lng, country).
 */
class WeatherCursor extends MatrixCursor {
	static final String[] COLUMNS = {"_id", "timeMillis", "temp", "weatherType", "description"};

	WeatherCursor(List<WeatherModel> models, Bundle extras) {
		super(COLUMNS, models.size());
		for (int i = 0; i < models.size(); i++) {
			WeatherModel model = models.get(i);
			addRow(new Object[] {i, model.time, model.temp, model.type, model.main});
		}
		setExtras(extras);
	}

	static Bundle place(String name, int cityId, double lat, double lng, String country) {
		Bundle extras = new Bundle();
		extras.putString("name", name);
		extras.putInt("cityId", cityId);
		extras.putString("lat", Double.toString(lat));
		extras.putString("lng", Double.toString(lng));
		extras.putString("country", country);
		return extras;
	}
}
