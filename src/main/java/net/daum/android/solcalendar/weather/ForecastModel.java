/*
 * A list of WeatherModel entries with the city's coordinates, name and country.
 */
package net.daum.android.solcalendar.weather;

import java.util.ArrayList;

public class ForecastModel extends ArrayList<WeatherModel> {
	private static final long serialVersionUID = -379662017843473682L;
	
	double cityLat, cityLon;
	String cityName, country;
}
