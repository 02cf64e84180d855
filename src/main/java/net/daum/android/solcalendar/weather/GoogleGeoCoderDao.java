/*
 * Reverse-geocodes a latitude and longitude through the Google Geocoding web API and turns the
 * JSON reply into Android Address objects. The public entry builds the request URL, response()
 * downloads the body as a string with a 5 second connect and read timeout, and parseAddressList()
 * walks each result's address components, using getType() to pick out country, locality and
 * sublocality. Only results that yield a country code are kept. A status other than OK gives null
 * rather than an empty list, so callers must check for both.
 */
package net.daum.android.solcalendar.weather;

import android.location.Address;

import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.daum.android.solcalendar.util.DebugUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeoCoderDao {
	private static final String TAG = GoogleGeoCoderDao.class.getSimpleName();
	private static final boolean DEBUG = true;
	
	private static final int CONNECTION_TIMEOUT = 5000;
	
	/**
	 * The lowercased locale language selects the language of the returned names. Coordinates go
	 * through Double.toString, so 37.5 appears as "37.5" in the URL whatever the device locale.
	 * Network failures surface as IOException and malformed JSON as JSONException.
	 */
	public static List<Address> getAddressFromLocation(Locale locale, double lat, double lon) throws IOException, JSONException {
		String lan = locale.getLanguage().toLowerCase();
		String url = String.format("https://maps.googleapis.com/maps/api/geocode/json?language=%s&latlng=%s,%s&sensor=true", lan, Double.toString(lat), Double.toString(lon));
		if (DEBUG) {
			DebugUtils.i(TAG , "GOOGLE_ADDRESS Api : ", url.toString());
		}				
		List<Address> address = parseAddressList(response(new URL(url)), locale);
		return address;
	}

	private static List<Address> parseAddressList(String response, Locale locale) throws JSONException {
		List<Address> result = new ArrayList<Address>();
		// The body must be a JSON object with a "status" string, otherwise JSONException reaches
		// the caller.
		JSONObject json = new JSONObject(response);
		String status = json.getString("status");
		if (!"OK".equals(status)) {
			try {
				throw new RuntimeException("Server Exception [Status Code : " + status + "]");
			} catch (Exception e) {
				DebugUtils.e(TAG, e, "Status Code : " + status);
				result = null;
			}
		} else {
			JSONArray list = json.getJSONArray("results");
			if (list != null && list.length() > 0) {
				for (int i=0;i<list.length();i++) {
					JSONObject item = list.getJSONObject(i);
					JSONArray addressComponents = item.getJSONArray("address_components");
					if (addressComponents != null && addressComponents.length() > 0) {
						// Each result gets its own Address in the caller's locale. The isEmpty
						// checks keep only the first component of each kind, so a second
						// "locality" component does not overwrite the first.
						Address addr = new Address(locale);
						
						for (int j=0; j<addressComponents.length();j++) {
							JSONObject component = addressComponents.getJSONObject(j);
							
							// A component lacking "types", "long_name" or "short_name" throws
							// JSONException and aborts the whole parse.
							int type = getType(component.getJSONArray("types"));
							String name = component.getString("long_name");
							String sname = component.getString("short_name");
								
							switch(type) {
							case 1: // country
								if (StringUtils.isEmpty(addr.getCountryCode())) {
									addr.setCountryCode(sname);
									addr.setCountryName(name);
								}
								break;
							case 2: // locality
								if (StringUtils.isEmpty(addr.getLocality())) {
									addr.setLocality(name);
								}
								break;
							case 3: // sublocality
								if (StringUtils.isEmpty(addr.getSubLocality())) {
									addr.setSubLocality(name);
								}
								break;
							default:
								break;
							}
						}
						
						// A result without a country component is dropped, so three results of
						// which two contain a country yield a list of two.
						if (!StringUtils.isEmpty(addr.getCountryCode())) {
							result.add(addr);	
						}
					}
				}
			}
		}
		
		return result;
	}
	
	// 1: country, 2: locality, 3: sublocality, 0: anything else (first match wins)
	private static int getType(JSONArray types) throws JSONException {
		// Returns on the first recognized entry, so ["political","locality"] yields 2. Null or
		// empty arrays, and arrays with none of the three names, yield 0.
		if (types != null && types.length() > 0) {
			for (int i=0;i<types.length();i++) {
				String t = types.getString(i);
				if (!StringUtils.isEmpty(t)) {
					if (t.equals("country")) {
						return 1;
					} else if(t.equals("locality")) {
						return 2;
					} else if(t.equals("sublocality")) {
						return 3;
					}
				}
			}
		}
		return 0;
	}

	private static String response(URL url) throws IOException {
		OkHttpClient client = new OkHttpClient();
		// The connection comes from an OkHttp client, and the timeouts are set before
		// getInputStream starts the request.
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
				if (count == -1) break;
				out.write(buffer, 0, count);
			}
			// Decoding waits until every byte is collected, so a multi-byte UTF-8 character split
			// across two 1024-byte reads stays intact. The stream is closed in finally even when
			// reading fails.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
