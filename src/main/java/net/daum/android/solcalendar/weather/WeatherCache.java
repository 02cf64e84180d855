/*
 * Keeps one process-wide in-memory cache of daily WeatherModels keyed by Julian day, plus the city
 * and country of the forecast they came from. put() replaces the whole content. get() looks up a
 * day, treating the cache as expired 30 minutes after the last put or whenever it is empty.
 * setLocale() discards everything when the locale string changes.
 */
package net.daum.android.solcalendar.weather;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.text.format.Time;

import net.daum.android.solcalendar.util.TimeUtils;

public class WeatherCache {
	private static final long EXPIRED_TIME = 1000l * 60 * 30; // 30 minutes

	static WeatherCache instance;
	
	String city, country;
	
	String locale = null;
	
	long mCachedTime;
	/**
	 * Has room for 14 entries, but put stores only today and the next six days, so at most seven
	 * are used.
	 */
	LruCache<Integer, WeatherModel> mList = new LruCache<Integer, WeatherModel>(14);
	
	private WeatherCache() { }
	
	public static WeatherCache getInstance() {
		if (instance == null) {
			instance = new WeatherCache();
		}
		return instance;
	}
	
	public void put(Context context, ForecastModel model) {
		if (model != null) {
			// Clearing first keeps a new forecast from mixing with days left over from an earlier
			// one.
			clear();
			city = model.cityName;
			country = model.country;
			mCachedTime = SystemClock.elapsedRealtime();

			Time today = new Time(TimeUtils.getTimeZone(context));
			today.setToNow();
			// Today's day number uses the zone from TimeUtils, and each entry's day uses a Time in
			// the default zone. If today is day J, only entries keyed J through J+6 are kept.
			int todayJulian = Time.getJulianDay(today.toMillis(false), today.gmtoff);
			
			for (WeatherModel w : model) {
				if (w != null) {
					Time time = new Time();
					time.set(w.time);
					
					int key = Time.getJulianDay(time.toMillis(false), time.gmtoff);
					if (key >= todayJulian && key <= (todayJulian + 6)) {
						// Two models on the same day overwrite each other, so the current reading,
						// which getForecast appends last, replaces the daily entry for its day.
						mList.put(key, w);
					}
				}
			}
		}
	}
	
	public String getCity() {
		return city;
	}
	
	public String getCountry() {
		return country;
	}
	
	/**
	 * Null leaves the contents intact. A different non-null value clears the city, country and all
	 * days before it is stored.
	 */
	public void setLocale(String locale) {
		if (locale != null && !locale.equals(this.locale)) {
			clear();
		}
		this.locale = locale;
	}
	
	/**
	 * Returns null when the cache is expired (clearing it as a side effect), when the day is not
	 * cached, or when the cached model's type is -1 or lower because its weather id had no index.
	 */
	public WeatherModel get(long date) {
		WeatherModel result = null;
		if (isExpired()) {
			clear();
		} else {
			Time time = new Time();
			time.set(date);
			int key = Time.getJulianDay(time.toMillis(false), time.gmtoff);
			result = mList.get(key);
			if (result != null && result.type <= -1) {
				result = null;
			}
		}
		return result;
	}
	
	public boolean isExpired() {
		boolean result = false;
		long current = SystemClock.elapsedRealtime();
		// elapsedRealtime is unaffected by wall-clock changes, so the 30-minute window cannot be
		// shifted by changing the clock.
		if (current > (mCachedTime + EXPIRED_TIME) || mList.size() == 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * mCachedTime is left unchanged. The empty list alone makes isExpired report true.
	 */
	public void clear() {
		city = null;
		country = null;
		mList.evictAll();
	}
}
