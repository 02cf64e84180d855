package net.daum.android.solcalendar.weather;

import android.database.Cursor;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import net.daum.android.solcalendar.util.Logger;

import org.xml.sax.InputSource;

/**
 * The weather provider's Daum source: one reply (the region, the weather now and the days ahead)
 * read as the current row or the daily rows.
 */
public class DaumWeatherManager {

	public String buildUrl(String lat, String lng) {
		return DaumWeatherDao.buildUrl(lat, lng);
	}

	public Cursor parseCurrent(String response) {
		DaumWeatherDao.DaumWeatherXmlHandler handler = parse(response);
		if (handler == null) {
			return null;
		}
		List<WeatherModel> now = handler.mNowWeatherModel == null ? Collections.<WeatherModel>emptyList()
				: Collections.singletonList(handler.mNowWeatherModel);
		return cursor(handler, now);
	}

	/** The reply holds no 3-hour entries, so this gives no rows and the provider asks OpenWeatherMap. */
	public Cursor parse3Hour(String response) {
		DaumWeatherDao.DaumWeatherXmlHandler handler = parse(response);
		return handler == null ? null : cursor(handler, Collections.<WeatherModel>emptyList());
	}

	public Cursor parseDaily(String response) {
		DaumWeatherDao.DaumWeatherXmlHandler handler = parse(response);
		if (handler == null) {
			return null;
		}
		// The handler appends the weather now after the days.
		ForecastModel forecast = handler.getForecast();
		return cursor(handler, forecast.subList(0, forecast.size() - (handler.mNowWeatherModel == null ? 0 : 1)));
	}

	private static Cursor cursor(DaumWeatherDao.DaumWeatherXmlHandler handler, List<WeatherModel> models) {
		ForecastModel forecast = handler.getForecast();
		return new WeatherCursor(models, WeatherCursor.place(forecast.cityName, -1, forecast.cityLat, forecast.cityLon,
				forecast.country));
	}

	private static DaumWeatherDao.DaumWeatherXmlHandler parse(String response) {
		if (response == null) {
			return null;
		}
		try {
			return DaumWeatherDao.parse(new InputSource(new StringReader(response)));
		} catch (Exception e) {
			Logger.warn("parse : " + e.getMessage());
			return null;
		}
	}
}
