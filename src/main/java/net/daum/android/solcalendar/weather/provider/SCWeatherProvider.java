/*
 * Serves weather data as read-only cursors through a content provider, matching the URI path to a
 * data kind (3-hour, daily, history, current) and to a source. query reads lat and lng from the
 * URI, and for history an optional cityId. It then calls one helper per kind and source; each
 * helper builds a URL with a weather manager, fetches it with HttpUtil.get and parses the body
 * into a cursor. Paths for weatherManager2 try it first, reusing a one-hour response cache in app
 * widget preferences, and fall through to the weatherManager helper when they yield no rows.
 */
package net.daum.android.solcalendar.weather.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.HttpUtil;
import net.daum.android.solcalendar.weather.DaumWeatherManager;
import net.daum.android.solcalendar.weather.OpenWeatherManager;

public class SCWeatherProvider extends ContentProvider {
	static final String AUTHORITY = "net.daum.android.solcalendar.weather.provider";

	private final OpenWeatherManager weatherManager = new OpenWeatherManager();
	/**
	 * Only weatherManager2's responses go through the preference cache; each weatherManager call
	 * fetches live.
	 */
	private final DaumWeatherManager weatherManager2 = new DaumWeatherManager();

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static  {
		// The match code encodes the path: the plain kinds are 1 to 4, the first suffix adds 256
		// and the second adds 512 to the same kind, so daily with the second suffix is 512 + 2 =
		// 514.
		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider", "3hour/openWeather", 257);
		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider","3hour/daum",513);
		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider", "3hour", 1);

		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider", "daily/openWeather", 258);
		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider","daily/daum",514);
		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider", "daily", 2);

		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider", "history/openWeather", 259);
		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider","history/daum",515);
		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider", "history", 3);

		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider", "current/openWeather", 260);
		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider","current/daum",516);
		uriMatcher.addURI("net.daum.android.solcalendar.weather.provider", "current", 4);
	}

	@Override
	public boolean onCreate ()  {
		return false;
	}

	@Override
	public Cursor query (Uri uri, String[] strings, String s, String[] strings1, String sortOrder)  {
		// An unmatched URI gives NO_MATCH, which hits no case, so query returns null.
		int weatherInfo = uriMatcher.match(uri);

		Logger.debug("query uri="+uri.toString());
		Cursor cursor = null;

		// Either value is null when the parameter is absent and is passed on as is to the URL
		// builders.
		String lat = uri.getQueryParameter("lat");
		String lng = uri.getQueryParameter("lng");

		switch(weatherInfo) {
			/*
			 Forecast API
			 */
			case 513: // 3hour/daum
				// A cursor with rows ends the case; a null or empty one falls through to the next
				// case and is replaced by the weatherManager result.
				cursor = query3HourDaum(lat,lng);
				if (cursor != null && cursor.getCount() > 0) {
					break;
				}
				// If daum fails, fall through to OpenWeather
			case 1: // 3hour
			case 257: // 3hour/openWeather
				cursor = query3HourOpenWeather(lat,lng);
				break;

			case 514: // daily/daum

				cursor = queryDailyDaum(lat,lng);
				if (cursor != null && cursor.getCount() > 0) {
					break;
				}
			case 2: // daily
			case 258: // daily/openWeather
				cursor = queryDailyOpenWeather(lat,lng);
				break;

			/*
			 History API
			 */
			case 515: // history/daum
				// The history path of the second source uses queryDaumCached, which parses the
				// response as current weather.
				cursor = queryDaumCached(lat,lng);
				if( cursor != null && cursor.getCount() > 0 ) {
					break;
				}

				// If daum fails, fall through to OpenWeather
			case 3: // history
			case 259: // history/openWeather
				// With a cityId the history is fetched for that city directly; without one the
				// city is first found through current weather.
				String cityId = uri.getQueryParameter("cityId");
				if( !TextUtils.isEmpty(cityId) ) {
					cursor = queryHistoryByCity(cityId);
				} else {
					cursor = queryHistoryMerged(lat,lng);
				}
				break;

			/*
			 Current weather API
			 */

			case 516: // current/daum
				cursor = queryDaumCached(lat,lng);
				if( cursor != null && cursor.getCount() > 0 ) {
					break;
				}
				// If daum fails, fall through to OpenWeather
			case 4: // current
			case 260: // current/openWeather
				cursor = queryCurrentOpenWeather(lat,lng);

				break;
		}
		return cursor;
	}


	/**
	 * Shares one cached response with query3HourDaum and queryDailyDaum, each parsing it its own
	 * way, so any of them can serve a response another one fetched. The cache stores no
	 * coordinates, so within the hour it is reused whatever lat and lng are passed.
	 */
	private Cursor queryDaumCached(String lat, String lng) {
		Cursor cursor;

		// Try to use cached string
		String jsonString = readDaumCache();
		if (!TextUtils.isEmpty(jsonString)) {
			Logger.debug("Use Cached String : " + jsonString.substring(0, Math.min(100, jsonString.length())));
			cursor = weatherManager2.parseCurrent(jsonString);
			if( cursor != null && cursor.getCount() > 0 ) {
				return cursor;
			}
		}

		// Request Json packet
		String url = weatherManager2.buildUrl(lat,lng);
		jsonString = HttpUtil.get(url);
		// Caching
		writeDaumCache(jsonString);
		cursor = weatherManager2.parseCurrent(jsonString);

		return cursor;
	}
	//Helper method
	private Cursor queryHistoryById(Integer id) {
		return queryHistoryByCity(id.toString());
	}

	private Cursor queryHistoryByCity(String cityId) {
		Cursor cursor = null;
		cursor = weatherManager.parseForecast(HttpUtil.get(weatherManager.buildHistoryUrl(cityId)));
		// This only logs; the empty or null cursor still goes back to the caller.
		if (cursor == null || cursor.getCount() == 0) {
			Logger.error("retrieveHistory : Cursor has no information return null");
		}
		return cursor;
	}

	/**
	 * Gives history rows followed by current-weather rows in one MergeCursor, taking the city id
	 * from the current cursor's extras with -1 as default. Returns null when current weather is
	 * null or has no extras, or when the history has no rows.
	 */
	private Cursor queryHistoryMerged(String lat, String lng) {
		Cursor cursor = null;

		Cursor currentCursor = queryCurrentOpenWeather(lat, lng);
		if( currentCursor != null ) {
			Bundle extras = currentCursor.getExtras();
			if( extras == null ) {
				Logger.error("retrieveHistory failed : no Bundle information");
			} else {
				int cityId = extras.getInt("cityId", -1);
				Cursor historyCursor = queryHistoryById(Integer.valueOf(cityId));
				if( historyCursor != null && historyCursor.getCount() > 0 ) {
					cursor = new MergeCursor(new Cursor[] {
							historyCursor, currentCursor
					});
				}
			}
		}
		return cursor;
	}

	private Cursor queryCurrentOpenWeather(String lat, String lng) {
		Cursor cursor = null;
		cursor = weatherManager.parseCurrent(HttpUtil.get(weatherManager.buildCurrentUrl(lat, lng)));
		if (cursor == null || cursor.getCount() == 0) {
			Logger.error("retrieveCurrent : Cursor has no information return null");
		}
		return cursor;
	}

	private Cursor query3HourDaum(String lat, String lng) {
		Cursor cursor;

		// Try to use cached string
		String jsonString = readDaumCache();
		if (!TextUtils.isEmpty(jsonString)) {
			Logger.debug("Use Cached String : " + jsonString.substring(0, Math.min(100, jsonString.length())));
			cursor = weatherManager2.parse3Hour(jsonString);
			if( cursor != null && cursor.getCount() > 0 ) {
				return cursor;
			}
		}
		// Request Json packet
		String url = weatherManager2.buildUrl(lat,lng);
		jsonString = HttpUtil.get(url);
		// Caching
		writeDaumCache(jsonString);
		cursor = weatherManager2.parse3Hour(jsonString);

		return cursor;
	}

	private Cursor query3HourOpenWeather(String lat, String lng) {
		Cursor cursor;

		cursor = weatherManager.parseForecast(HttpUtil.get(weatherManager.build3HourUrl(lat, lng)));
		if (cursor == null || cursor.getCount() == 0) {
			Logger.error("forecast3Hour : Cursor has no information return null");
		}
		return cursor;
	}

	private Cursor queryDailyDaum(String lat, String lng) {
		Cursor cursor;

		// Try to use cached string
		String jsonString = readDaumCache();
		if (!TextUtils.isEmpty(jsonString)) {
			Logger.debug("Use Cached String : " + jsonString.substring(0, Math.min(100, jsonString.length())));
			cursor = weatherManager2.parseDaily(jsonString);
			if( cursor != null && cursor.getCount() > 0 ) {
				return cursor;
			}
		}

		// Request Json packet
		String url = weatherManager2.buildUrl(lat,lng);
		jsonString = HttpUtil.get(url);
		// Caching
		writeDaumCache(jsonString);
		cursor = weatherManager2.parseDaily(jsonString);

		return cursor;
	}

	/**
	 * Unlike the other weatherManager helpers, this one logs nothing for an empty result.
	 */
	private Cursor queryDailyOpenWeather(String lat, String lng) {
		return weatherManager.parseForecast(HttpUtil.get(weatherManager.buildDailyUrl(lat, lng)));
	}
	
	// Returns the cached Daum response if it is less than an hour old, else null
	private String readDaumCache() {
		String returnedString = "";

		SharedPreferences pref = AppWidgetPrefs.getPreferences(getContext());
		Long nowDate = Long.valueOf(System.currentTimeMillis());
		// A missing timestamp reads as 0, so the age equals the current time and the entry is
		// stale. Saved at t and read at t + 3,540,000 ms gives 3,540,000, under 3,600,000, so the
		// stored string is returned, or "" if none was stored; a clock set back makes the
		// difference negative and also counts as fresh.
		Long savedTime = pref.getLong("_pref_weather_cache_daum_time", 0L);
		Long diff = Long.valueOf(nowDate - savedTime);
		if( diff < 3600000L ) {
			returnedString = pref.getString("_pref_weather_cache_daum_str", "");
		} else {
			returnedString = null;
		}

		return returnedString;
	}

	private void writeDaumCache(String s) {
		if( TextUtils.isEmpty(s) ) {
			Logger.debug("Empty String Do not Cache");
		} else {
			Logger.debug((new StringBuilder("putDaumCache : ")).append(s).toString());
			SharedPreferences pref = AppWidgetPrefs.getPreferences(getContext());
			SharedPreferences.Editor edit = pref.edit();
			// Time and string go into one apply, so the timestamp dates the string stored with it.
			edit.putLong("_pref_weather_cache_daum_time", System.currentTimeMillis());
			edit.putString("_pref_weather_cache_daum_str", s);
			edit.apply();
		}
	}



	/**
	 * Only query does work here: getType and insert return null, while delete and update return 0
	 * and change nothing.
	 */
	@Override
	public String getType (Uri uri)  {
		return null;
	}

	@Override
	public Uri insert (Uri uri, ContentValues contentValues)  {
		return null;
	}

	@Override
	public int delete (Uri uri,String s, String[] strings)  {
		return 0;
	}

	@Override
	public int update (Uri uri, ContentValues contentValues,String s, String[] strings)  {
		return 0;
	}
}
