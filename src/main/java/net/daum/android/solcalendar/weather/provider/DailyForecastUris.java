package net.daum.android.solcalendar.weather.provider;

import android.net.Uri;

/**
 * The daily forecast of SCWeatherProvider, from OpenWeatherMap or from the Daum weather host.
 */
public final class DailyForecastUris {
	public static final Uri OPEN_WEATHER_URI = Uri.parse("content://" + SCWeatherProvider.AUTHORITY + "/daily/openWeather");
	public static final Uri DAUM_URI = Uri.parse("content://" + SCWeatherProvider.AUTHORITY + "/daily/daum");

	private DailyForecastUris() {
	}
}
