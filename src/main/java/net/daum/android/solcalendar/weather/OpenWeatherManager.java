package net.daum.android.solcalendar.weather;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.daum.android.solcalendar.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The weather provider's OpenWeatherMap source: the request URLs of the current weather, the
 * 3-hour and daily forecasts and a city's history, and their JSON replies as rows.
 */
public class OpenWeatherManager {
	private static final String BASE = "https://api.openweathermap.org/data/2.5/";
	private static final String QUERY = "?APPID=" + OpenmapWeatherDao.APP_ID + "&lang=en&mode=json&units=metric";

	public String buildCurrentUrl(String lat, String lng) {
		return BASE + "weather" + QUERY + "&lat=" + lat + "&lon=" + lng;
	}

	public String build3HourUrl(String lat, String lng) {
		return BASE + "forecast" + QUERY + "&lat=" + lat + "&lon=" + lng;
	}

	public String buildDailyUrl(String lat, String lng) {
		return BASE + "forecast/daily" + QUERY + "&cnt=7&lat=" + lat + "&lon=" + lng;
	}

	public String buildHistoryUrl(String cityId) {
		return BASE + "history/city" + QUERY + "&type=hour&id=" + cityId;
	}

	/** One row of a /weather reply, with its place in the extras; null when there is no reply. */
	public Cursor parseCurrent(String response) {
		if (response == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			JSONObject coord = json.getJSONObject("coord");
			return new WeatherCursor(Collections.singletonList(model(json)), WeatherCursor.place(json.getString("name"),
					json.optInt("id", -1), coord.getDouble("lat"), coord.getDouble("lon"),
					json.getJSONObject("sys").optString("country")));
		} catch (JSONException e) {
			Logger.warn("parseCurrent : " + e.getMessage());
			return null;
		}
	}

	/** The rows of a list reply (3-hour, daily or history), with the city in the extras when named. */
	public Cursor parseForecast(String response) {
		if (response == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			JSONArray list = json.getJSONArray("list");
			List<WeatherModel> models = new ArrayList<WeatherModel>();
			for (int i = 0; i < list.length(); i++) {
				models.add(model(list.getJSONObject(i)));
			}
			JSONObject city = json.optJSONObject("city");
			return new WeatherCursor(models, city == null ? null : WeatherCursor.place(city.getString("name"),
					city.optInt("id", -1), city.getJSONObject("coord").getDouble("lat"),
					city.getJSONObject("coord").getDouble("lon"), city.optString("country")));
		} catch (JSONException e) {
			Logger.warn("parseForecast : " + e.getMessage());
			return null;
		}
	}

	/** A daily item keeps its temperature in temp.day, the other replies in main.temp. */
	private static WeatherModel model(JSONObject item) throws JSONException {
		WeatherModel model = new WeatherModel();
		model.time = item.getLong("dt") * 1000L;
		JSONObject temp = item.optJSONObject("temp");
		model.temp = temp != null ? temp.getDouble("day") : item.getJSONObject("main").getDouble("temp");
		JSONArray weather = item.optJSONArray("weather");
		if (weather != null && weather.length() > 0) {
			model.type = WeatherHelper.getInstance().convertWeatherCodeFromOpenWeatherMap(weather.getJSONObject(0).getInt("id"));
			model.main = weather.getJSONObject(0).optString("main");
		}
		return model;
	}
}
