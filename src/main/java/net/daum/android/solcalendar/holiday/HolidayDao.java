/*
 * Fetches holiday data from a JSON web service and turns it into holiday model objects.
 * getCountryList fetches the countries that have holiday calendars, and getEventList fetches one
 * country's holidays, passing the caller's last update stamp. Each fetch returns null when the
 * body is blank or the response code is not "200", and throws on malformed JSON. Event dates
 * arrive as yyyyMMdd strings and are read as UTC midnights. They are then stored both as
 * millisecond instants and as Julian day numbers.
 */
package net.daum.android.solcalendar.holiday;

import android.content.Context;
import android.text.format.Time;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.api.APITools;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.SimpleHttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HolidayDao {
	private static final String TAG = HolidayDao.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Returns null on a blank body or an error code; otherwise returns one HolidayCalendar per
	 * array entry, with only name and code filled in.
	 */
	public static List<HolidayCalendar> getCountryList(Context context) throws IOException, JSONException {
		URL url = new URL(String.format("https://api.example/solcalendar/v1/holidays.json?appkey=YOUR_APP_KEY&deviceuid=%s",
					APITools.getDeviceUID(context)
			));
		
		String result = SimpleHttpUtil.openAsString(url);
		
		if(! StringUtils.isBlank(result)) {
			return parseCountryList(result);
		}
		
		return null;
	}
	
	/**
	 * The country code goes into the request path and the updated stamp is sent as a decimal
	 * string; the parsed list is tagged with that same country code.
	 */
	public static HolidayEventList getEventList(Context context, String country, long updated) throws Exception {
		
		URL url = new URL(String.format("https://api.example/solcalendar/v1/holiday/%s.json?appkey=YOUR_APP_KEY&updated=%s&deviceuid=%s",
					country,
					Long.toString(updated),
					APITools.getDeviceUID(context)
			));
		
		String result = SimpleHttpUtil.openAsString(url);
		
		if(! StringUtils.isBlank(result)) {
			return parseEventList(result, country);
		}
		
		return null;
	}

	private static List<HolidayCalendar> parseCountryList(String json) throws JSONException {
		JSONObject jobj = new JSONObject(json);
		List<HolidayCalendar> countryList = null;
		
		// getString throws JSONException when a key is absent, so a response without "code" or
		// "message" fails rather than returning null.
		String code = jobj.getString("code");
		String message = jobj.getString("message");
		
		if (! "200".equals(code)) {
			DebugUtils.e(TAG, null, "Response Code is " + code, message);
			return null;
		}
		
		JSONArray countries = jobj.getJSONArray("countries");
		
		if (countries != null) {
			countryList = new ArrayList<HolidayCalendar>();
			for (int i=0, cnt=countries.length(); i < cnt; i++) {
				JSONObject item = countries.getJSONObject(i);
				HolidayCalendar model = new HolidayCalendar();
				model.name = item.getString("name");
				model.code = item.getString("country_code");
				countryList.add(model);
			}
		}
		
		return countryList;
	}
	
	private static HolidayEventList parseEventList(String json, String country) throws JSONException, ParseException {
		JSONObject jobj = new JSONObject(json);
		HolidayEventList eventList = null;
		
		String code = jobj.getString("code");
		String message = jobj.getString("message");
		// Read before the code check, so even an error response must carry "updated" or parsing
		// throws.
		long updated = jobj.getLong("updated");
		
		if (! "200".equals(code)) {
			DebugUtils.e(TAG, null, "Response Code is " + code, message);
			return null;
		}
		
		JSONArray countries = jobj.getJSONArray("calendar");

		// A single UTC Time is reused for every item's start and end, so its gmtoff stays 0 and
		// Julian days count UTC calendar days.
		Time time = new Time(Time.TIMEZONE_UTC);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Without UTC the parsed midnight would move with the device zone and could shift startDay
		// by one.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		if (countries != null) {
			eventList = new HolidayEventList();
			eventList.setUpdated(updated);
			
			for (int i=0, cnt=countries.length(); i < cnt; i++) {
				JSONObject item = countries.getJSONObject(i);
				HolidayEvent model = new HolidayEvent();
				String start = item.getString("DTSTART");
				String end = item.getString("DTEND");
				
				// parse gives the item's midnight in UTC; the Time round trip returns that same
				// instant, and its Julian day becomes startDay.
				time.set(sdf.parse(start).getTime());
				model.startMillis = time.toMillis(false);
				model.startDay = Time.getJulianDay(model.startMillis, time.gmtoff);
				
				// DTEND is the day after the holiday (all-day events end at the next midnight);
				// endDay is the last day itself, as the day-range queries expect.
				time.set(sdf.parse(end).getTime());
				model.endMillis = time.toMillis(false);
				// Worked case: a DTSTART on Julian day N with DTEND on day N+1 gives startDay N
				// and endDay N.
				model.endDay = Time.getJulianDay(model.endMillis, time.gmtoff) - 1;
				
				model.title = item.getString("SUMMARY");
				// Only the exact string "Y" marks a day off (1); any other value, including lower
				// case, gives 0.
				model.setDayOff("Y".equals(item.getString("X-DAYOFF")) ? 1 : 0);
				model.country = country;

				eventList.add(model);
			}
		}
		
		return eventList;
	}
}
