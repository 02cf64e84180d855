/*
 * Fetches a seven-day daily forecast and the current conditions for one coordinate from the
 * OpenWeatherMap JSON API and merges them into one ForecastModel. getForecast() makes two
 * sequential requests through response(), parses the first with parseForecast() and the second
 * with parseCurrent(), then appends the current entries after the daily ones. Both parsers map
 * each provider weather id to an icon index through the WeatherHelper singleton. A code field
 * other than 200, a missing JSON key or a network error is thrown to the caller rather than
 * swallowed.
 */
package net.daum.android.solcalendar.weather;

import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.daum.android.solcalendar.util.DebugUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenmapWeatherDao {
	private static final String TAG = OpenmapWeatherDao.class.getSimpleName();
	private static final boolean DEBUG = true;
	
	private static final int CONNECTION_TIMEOUT = 5000;
	
	/**
	 * Sent as the APPID query parameter of both request URLs.
	 */
	static final String APP_ID = "YOUR_OPENWEATHERMAP_APPID";
	
	/**
	 * Both requests ask for metric units and English descriptions, and cnt=7 asks for seven daily
	 * entries. The forecast request runs first, so if it fails no current-weather request is made.
	 * City name, country and coordinates come from parseForecast. The current reading is appended
	 * through addAll, so seven returned days give a model holding eight WeatherModels, the last
	 * being the current one.
	 */
	public static ForecastModel getForecast(double lat, double lon) throws Exception {
		String url = String.format("https://api.openweathermap.org/data/2.5/forecast/daily?APPID=%s&lang=en&mode=json&units=metric&cnt=7&lat=%s&lon=%s", APP_ID, Double.toString(lat), Double.toString(lon));
		if (DEBUG) {
			// the app id is masked so it never ends up in the log
			DebugUtils.i(TAG, "OpenWeatherMap Api : ", url.replace(APP_ID, "***"));
		}		
		ForecastModel forecast = parseForecast(response(new URL(url)));
		
		String curl = String.format("https://api.openweathermap.org/data/2.5/weather?APPID=%s&lang=en&mode=json&units=metric&lat=%s&lon=%s", APP_ID, Double.toString(lat), Double.toString(lon));		
		ForecastModel current = parseCurrent(response(new URL(curl)));
		if (DEBUG) {
			// Logs the mapped index of the current reading, or an empty string when the current
			// model has no entries.
			DebugUtils.i(TAG, "OpenWeatherMap Api : ", curl.replace(APP_ID, "***"), "code : ", current != null && current.size() > 0 ? current.get(0).type : "");
		}		
		forecast.addAll(current);
		return forecast;
	}

	
	private static String response(URL url) throws IOException {
		OkHttpClient client = new OkHttpClient();
		HttpURLConnection connection = client.open(url);
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setReadTimeout(CONNECTION_TIMEOUT);
		
		InputStream in = null;
		try {
			in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (;;) {
				int count = in.read(buffer);
				if (count == -1) {
					break;
				}
				out.write(buffer, 0, count);
			}
			// Decoding waits until every byte has arrived, so multi-byte UTF-8 characters split
			// across 1 KB reads stay intact. The input stream is closed in finally even when
			// reading throws.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
	/**
	 * Builds a ForecastModel holding exactly one WeatherModel, and also fills city name, country
	 * and coordinates from the current-weather reply. Every getJSONObject and getString call here
	 * throws JSONException for a missing key.
	 */
	private static ForecastModel parseCurrent(String response) throws Exception {
		ForecastModel result = new ForecastModel();
		WeatherModel model = new WeatherModel();
		
		JSONObject json = new JSONObject(response);
		String code = json.getString("cod");

		if (!"200".equals(code)) {
			throw new RuntimeException("Server Exception!! [code :" + code + "]");
		}

		result.cityName = json.getString("name");
		
		JSONObject sys = json.getJSONObject("sys");
		if (sys != null) {
			result.country = sys.getString("country");
		}
		
		JSONObject coord = json.getJSONObject("coord");
		if (coord != null) {
			result.cityLat = coord.getDouble("lat");
			result.cityLon = coord.getDouble("lon");
		}
		
		// Seconds are multiplied by 1000 to get the milliseconds that WeatherCache converts to a
		// day key, e.g. 1000000000 becomes 1000000000000.
		model.time = json.getLong("dt") * 1000l;
		
		JSONObject main = json.getJSONObject("main");
		if (main != null) {
			model.temp = main.getDouble("temp");
			model.mintemp = main.getDouble("temp_min");
			model.maxtemp = main.getDouble("temp_max");
			model.humidity = main.getDouble("humidity");
		}
		
		// In this reply wind and humidity sit in nested objects, unlike the daily entries, where
		// they sit directly on each item.
		JSONObject wind = json.getJSONObject("wind");
		if (wind != null) {
			model.windSpeed = wind.getDouble("speed");
			model.winddegree = wind.getDouble("deg");
		}
		
		JSONArray weather = json.getJSONArray("weather");
		if (weather != null && weather.length() > 0) {
			// Stops at the first weather entry whose id maps to a known index. Unknown ids are
			// logged and the loop moves on, so if none map, the model keeps the last entry's main
			// and description with a type of -1.
			for (int i=0;i<weather.length();i++) {
				JSONObject w = weather.getJSONObject(i);
				int id = w.getInt("id");
				
				model.type = WeatherHelper.getInstance().convertWeatherCodeFromOpenWeatherMap(id);
				model.main = w.getString("main");
				model.description = w.getString("description");
				
				if (model.type <= -1) {
					try {
						// The exception is created only so the log call receives one. It is caught
						// at once and parsing continues.
						throw new RuntimeException("Unregisted Weather Code");
					} catch (Exception e) {
						DebugUtils.e(TAG, e, "Unregisted Weather Code : " + id + ", main : " + model.main + ", desc : " + model.description);
					}
				}else {
					break;
				}
			}
		}
		
		result.add(model);
		
		return result;
	}
	
	private static ForecastModel parseForecast(String response) throws Exception {
		ForecastModel result = new ForecastModel();
		
		JSONObject json = new JSONObject(response);
		// Both "cod" and "message" must be present: they are read before the code check, and a
		// missing key throws JSONException.
		String code = json.getString("cod");
		String message = json.getString("message");
		
		if (!"200".equals(code)) {
			throw new RuntimeException("Server Exception!! [code : " + code + " msg : " + message + "]");
		}
		
		// The city block supplies the name, country and coordinates that getForecast returns for
		// the whole model.
		JSONObject city = json.getJSONObject("city");
		if (city != null) {
			result.cityName = city.getString("name");
			result.country = city.getString("country");
			JSONObject coord = city.getJSONObject("coord");
			if (coord != null) {
				result.cityLat = coord.getDouble("lat");
				result.cityLon = coord.getDouble("lon");
			}
		}
		
		JSONArray list = json.getJSONArray("list");
		if (list != null) {
			// Adds one WeatherModel per daily entry in server order. "temp.day" becomes temp, and
			// min and max become the day's extremes.
			for (int i=0;i<list.length();i++) {
				WeatherModel model = new WeatherModel();
				JSONObject item = list.getJSONObject(i);
				model.time = item.getLong("dt") * 1000l;
				
				JSONObject temp = item.getJSONObject("temp");
				if (temp != null) {
					model.temp = temp.getDouble("day");
					model.mintemp = temp.getDouble("min");
					model.maxtemp = temp.getDouble("max");
				}
				
				model.humidity = item.getDouble("humidity");
				model.windSpeed = item.getDouble("speed");
				model.winddegree = item.getDouble("deg");

				JSONArray weather = item.getJSONArray("weather");
				if (weather != null && weather.length() > 0) {
					// Uses the same first-known-id selection as the current reading: ids [999,
					// 500] log 999, then stop at 500 with type WEATHER_INDEX_05, which is 4.
					for (int j=0;j<weather.length();j++) {
						JSONObject w = weather.getJSONObject(j);
						int id = w.getInt("id");
								
						model.type = WeatherHelper.getInstance().convertWeatherCodeFromOpenWeatherMap(id);
						model.main = w.getString("main");
						model.description = w.getString("description");
						
						if (model.type <= -1) {
							try {
								throw new RuntimeException("Unregisted Weather Code");
							} catch (Exception e) {
								DebugUtils.e(TAG, e, "Unregisted Weather Code : " + id + ", main : " + model.main + ", desc : " + model.description);
							}
						}else {
							break;
						}
					}
				}
				
				// Entries are added even when no weather id was recognized. WeatherCache.get later
				// hides those with type -1.
				result.add(model);
			}
		}
		
		return result;
	}
}
