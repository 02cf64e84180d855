package net.daum.android.solcalendar.weather.provider;

import android.net.Uri;

/**
 * The current weather of SCWeatherProvider, from OpenWeatherMap or from the Daum weather host.
 */
public final class CurrentWeatherUris {
	public static final Uri OPEN_WEATHER_URI = Uri.parse("content://" + SCWeatherProvider.AUTHORITY + "/current/openWeather");
	public static final Uri DAUM_URI = Uri.parse("content://" + SCWeatherProvider.AUTHORITY + "/current/daum");

	private CurrentWeatherUris() {
	}
}
