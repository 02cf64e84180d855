package net.daum.android.solcalendar.weather.provider;

import android.net.Uri;

/**
 * The 3-hour forecast of SCWeatherProvider, from OpenWeatherMap or from the Daum weather host.
 */
public final class Forecast3HourUris {
	public static final Uri OPEN_WEATHER_URI = Uri.parse("content://" + SCWeatherProvider.AUTHORITY + "/3hour/openWeather");
	public static final Uri DAUM_URI = Uri.parse("content://" + SCWeatherProvider.AUTHORITY + "/3hour/daum");

	private Forecast3HourUris() {
	}
}
