/*
 * Maps weather condition codes from two sources onto one shared set of fifteen indices, 0 to 14,
 * and uses those indices to load a condition's icon and label from resource arrays. The lazily
 * created singleton fills both tables in its constructor: a SparseArray keyed by OpenWeatherMap
 * numeric ids and a HashMap keyed by two-digit strings. Both converters return -1 for an unmapped
 * code. getBitmap() and getLabel() return null for -1 or for an index past the end of their array,
 * so an unknown code ends as no icon and no label.
 */
package net.daum.android.solcalendar.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.DebugUtils;

public class WeatherHelper {
	private static final String TAG = WeatherHelper.class.getSimpleName();
	
	/**
	 * These indices are zero-based positions into the icon path arrays and R.array.weather_labels,
	 * so WEATHER_INDEX_01 selects the first element of each. Those arrays must list conditions in
	 * this same order.
	 */
	private static final int WEATHER_INDEX_01 = 0;
	private static final int WEATHER_INDEX_02 = 1;
	private static final int WEATHER_INDEX_03 = 2;
	private static final int WEATHER_INDEX_04 = 3;
	private static final int WEATHER_INDEX_05 = 4;
	private static final int WEATHER_INDEX_06 = 5;
	private static final int WEATHER_INDEX_07 = 6;
	private static final int WEATHER_INDEX_08 = 7;
	private static final int WEATHER_INDEX_09 = 8;
	private static final int WEATHER_INDEX_10 = 9;
	private static final int WEATHER_INDEX_11 = 10;
	private static final int WEATHER_INDEX_12 = 11;
	private static final int WEATHER_INDEX_13 = 12;
	private static final int WEATHER_INDEX_14 = 13;
	private static final int WEATHER_INDEX_15 = 14;
	
	static WeatherHelper instance;
	
	/**
	 * Lookups for an id that was never put return null, which the converter turns into -1.
	 */
	SparseArray<Integer> mOpenWeatherMapConditions = new SparseArray<Integer>();
	/**
	 * Keys match only exact strings, so "1" finds nothing while "01" finds index 0.
	 */
	HashMap<String, Integer> mDaumWeatherConditions = new HashMap<String, Integer>();
	
	private WeatherHelper() {
		initializeOpenWeatherMapConditions();
		
		initializeDaumWeahterConditions();
	}
	
	/**
	 * Forty string codes collapse onto nine indices, 0 to 8, and many share one. For example,
	 * "04", "05" and "06" all give WEATHER_INDEX_03, which is 2.
	 */
	void initializeDaumWeahterConditions() {
		mDaumWeatherConditions.put("01", WEATHER_INDEX_01);
		mDaumWeatherConditions.put("02", WEATHER_INDEX_02);
		mDaumWeatherConditions.put("03", WEATHER_INDEX_02);
		mDaumWeatherConditions.put("04", WEATHER_INDEX_03);
		mDaumWeatherConditions.put("05", WEATHER_INDEX_03);
		mDaumWeatherConditions.put("06", WEATHER_INDEX_03);
		mDaumWeatherConditions.put("07", WEATHER_INDEX_04);
		mDaumWeatherConditions.put("08", WEATHER_INDEX_04);
		mDaumWeatherConditions.put("09", WEATHER_INDEX_04);
		mDaumWeatherConditions.put("10", WEATHER_INDEX_04);
		mDaumWeatherConditions.put("11", WEATHER_INDEX_04);
		mDaumWeatherConditions.put("12", WEATHER_INDEX_04);
		mDaumWeatherConditions.put("13", WEATHER_INDEX_04);
		mDaumWeatherConditions.put("14", WEATHER_INDEX_04);
		mDaumWeatherConditions.put("15", WEATHER_INDEX_05);
		mDaumWeatherConditions.put("16", WEATHER_INDEX_05);
		mDaumWeatherConditions.put("17", WEATHER_INDEX_05);
		mDaumWeatherConditions.put("18", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("19", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("20", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("21", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("22", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("23", WEATHER_INDEX_08);
		mDaumWeatherConditions.put("24", WEATHER_INDEX_08);
		mDaumWeatherConditions.put("25", WEATHER_INDEX_08);
		mDaumWeatherConditions.put("26", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("27", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("28", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("29", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("30", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("31", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("32", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("33", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("34", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("35", WEATHER_INDEX_07);
		mDaumWeatherConditions.put("36", WEATHER_INDEX_08);
		mDaumWeatherConditions.put("37", WEATHER_INDEX_08);
		mDaumWeatherConditions.put("38", WEATHER_INDEX_08);
		mDaumWeatherConditions.put("39", WEATHER_INDEX_06);
		mDaumWeatherConditions.put("40", WEATHER_INDEX_09);
	}
	
	/**
	 * Indices 9 to 14 are reachable only from the 900-series ids. Each id must be put once, since
	 * repeating an id would replace its earlier index.
	 */
	void initializeOpenWeatherMapConditions() {
		mOpenWeatherMapConditions.put(200, WEATHER_INDEX_06); // thunderstorm with light rain 
		mOpenWeatherMapConditions.put(201, WEATHER_INDEX_06); // thunderstorm with rain
		mOpenWeatherMapConditions.put(202, WEATHER_INDEX_06); // thunderstorm with heavy rain
		mOpenWeatherMapConditions.put(210, WEATHER_INDEX_06); // light thunderstorm 
		mOpenWeatherMapConditions.put(211, WEATHER_INDEX_06); // thunderstorm
		mOpenWeatherMapConditions.put(212, WEATHER_INDEX_06); // heavy thunderstorm
		mOpenWeatherMapConditions.put(221, WEATHER_INDEX_06); // ragged thunderstorm
		mOpenWeatherMapConditions.put(230, WEATHER_INDEX_06); // thunderstorm with light drizzle
		mOpenWeatherMapConditions.put(231, WEATHER_INDEX_06); // thunderstorm with drizzle
		mOpenWeatherMapConditions.put(232, WEATHER_INDEX_06); // thunderstorm with heavy drizzle
		
		mOpenWeatherMapConditions.put(300, WEATHER_INDEX_04); //  light  intensity drizzle
		mOpenWeatherMapConditions.put(301, WEATHER_INDEX_04); // drizzle
		mOpenWeatherMapConditions.put(302, WEATHER_INDEX_04); // heavy  intensity drizzle
		mOpenWeatherMapConditions.put(310, WEATHER_INDEX_04); // light intensity drizzle rain
		mOpenWeatherMapConditions.put(311, WEATHER_INDEX_04); // drizzle rain
		mOpenWeatherMapConditions.put(312, WEATHER_INDEX_04); // heavy intensity drizzle rain
		mOpenWeatherMapConditions.put(321, WEATHER_INDEX_04); // shower drizzle
		
		mOpenWeatherMapConditions.put(500, WEATHER_INDEX_05); // light rain
		mOpenWeatherMapConditions.put(501, WEATHER_INDEX_04); // moderate rain
		mOpenWeatherMapConditions.put(502, WEATHER_INDEX_04); // heavy intensity rain
		mOpenWeatherMapConditions.put(503, WEATHER_INDEX_04); // very heavy rain
		mOpenWeatherMapConditions.put(504, WEATHER_INDEX_04); // extreme rain
		mOpenWeatherMapConditions.put(511, WEATHER_INDEX_07); // freezing rain.
		mOpenWeatherMapConditions.put(520, WEATHER_INDEX_04); // light intensitiy shower rain
		mOpenWeatherMapConditions.put(521, WEATHER_INDEX_04); // shower rain
		mOpenWeatherMapConditions.put(522, WEATHER_INDEX_04); // heavy intensity shower rain
		
		mOpenWeatherMapConditions.put(600, WEATHER_INDEX_08); // light snow
		mOpenWeatherMapConditions.put(601, WEATHER_INDEX_07); // snow
		mOpenWeatherMapConditions.put(602, WEATHER_INDEX_07); // heavy snow
		mOpenWeatherMapConditions.put(611, WEATHER_INDEX_07); // sleet
		mOpenWeatherMapConditions.put(621, WEATHER_INDEX_07); // shower snow
		
		mOpenWeatherMapConditions.put(701, WEATHER_INDEX_03); // mist
		mOpenWeatherMapConditions.put(711, WEATHER_INDEX_09); // smoke
		mOpenWeatherMapConditions.put(721, WEATHER_INDEX_09); // haze
		mOpenWeatherMapConditions.put(731, WEATHER_INDEX_09); // sand, dust whirls
		mOpenWeatherMapConditions.put(741, WEATHER_INDEX_09); // fog
		
		mOpenWeatherMapConditions.put(800, WEATHER_INDEX_01); // sky is clear
		
		mOpenWeatherMapConditions.put(801, WEATHER_INDEX_02); // few clouds
		mOpenWeatherMapConditions.put(802, WEATHER_INDEX_03); // clouds
		mOpenWeatherMapConditions.put(803, WEATHER_INDEX_03); // broken clouds
		mOpenWeatherMapConditions.put(804, WEATHER_INDEX_03); // overcast clouds
		
		mOpenWeatherMapConditions.put(900, WEATHER_INDEX_10); // tornado
		mOpenWeatherMapConditions.put(901, WEATHER_INDEX_11); // tropical storm
		mOpenWeatherMapConditions.put(902, WEATHER_INDEX_11); // hurricane
		mOpenWeatherMapConditions.put(903, WEATHER_INDEX_12); // cold
		mOpenWeatherMapConditions.put(904, WEATHER_INDEX_13); // hot
		mOpenWeatherMapConditions.put(905, WEATHER_INDEX_14); // windy
		mOpenWeatherMapConditions.put(906, WEATHER_INDEX_15); // hail
		
	}
	
	/**
	 * Id 501 finds WEATHER_INDEX_04 and returns 3. Id 999 finds nothing and returns -1, which both
	 * parsers log as unregistered.
	 */
	public int convertWeatherCodeFromOpenWeatherMap(int id) {
		int result = -1;
		Integer idx = mOpenWeatherMapConditions.get(id);
		if (idx != null) {
			result = idx;
		}
		return result;
	}
	
	/**
	 * Returns -1 for a null or unknown string, and "40" returns 8.
	 */
	public int convertWeatherCodeFromDaumWeather(String id) {
		int result = -1;
		Integer idx = mDaumWeatherConditions.get(id);
		if (idx != null) {
			result = idx;
		}
		return result;
	}
	
	/**
	 * arrayResId names a string array of asset paths, and id indexes into it. Returns null for a
	 * negative or out-of-range id, or when an asset cannot be opened; the IOException is logged.
	 */
	public Bitmap getBitmap(Context context, int arrayResId, int id) {
		Bitmap b = null;
		try{ 
			String[] paths = context.getResources().getStringArray(arrayResId);
			if (id > -1 && paths != null && id < paths.length) {
				String path = paths[id];
				int density = context.getResources().getDisplayMetrics().densityDpi;
				InputStream is = context.getAssets().open(path);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Assets are decoded as drawn for 320 dpi and scaled to the screen density, so on
				// a 480 dpi screen a 100-pixel-wide image decodes 150 pixels wide.
				options.inDensity = 320;
				options.inTargetDensity = density;
				options.inScaled = true;
				try {
					b = BitmapFactory.decodeStream(is, null, options);
				} catch (OutOfMemoryError e) {
					System.gc();
					is.close();
					is = context.getAssets().open(path);
					b = BitmapFactory.decodeStream(is, null, options);
				} finally {
					// Closes whichever stream is current, which is the reopened one after a retry.
					is.close();
				}
			}			
		}catch(IOException ex) {
			DebugUtils.e(TAG, ex, "Weather Code : " + id);
		}
			
		return b;
	}
	
	public String getLabel(Context context, int id) {
		String label = null;
		if (id > -1) {
			// Labels share the icon arrays' indexing, so the same condition index gives the
			// matching icon and label.
			String[] labels = context.getResources().getStringArray(R.array.weather_labels);
			if (id < labels.length) {
				label = labels[id];
			}				
		}
		return label;
	}
	
	public static WeatherHelper getInstance() {
		// The first call builds the instance, and its constructor fills both tables before any
		// converter can be used.
		if (instance == null) {
			instance = new WeatherHelper();
		}
		return instance;
	}
}
