package net.daum.android.solcalendar.weather.provider;

import android.net.Uri;

/**
 * The past weather of SCWeatherProvider, from OpenWeatherMap or from the Daum weather host.
 */
public final class HistoryUris {
	public static final Uri OPEN_WEATHER_URI = Uri.parse("content://" + SCWeatherProvider.AUTHORITY + "/history/openWeather");
	public static final Uri DAUM_URI = Uri.parse("content://" + SCWeatherProvider.AUTHORITY + "/history/daum");

	private HistoryUris() {
	}
}
