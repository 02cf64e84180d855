/*
 * Builds request URLs for the places web API and its reverse geocoder, and reads their JSON
 * replies into PlaceCursor rows. Every place URL goes through place, which adds the /json output
 * path, the device language, the sensor flag and the key; the geocode URL adds language and sensor
 * but no key. Text search, nearby search and geocoding replies hold a "results" array, details a
 * single "result" object, and parseResults reads either shape. Autocomplete rows have no position,
 * only a reference that buildDetailsUrl turns into a details request.
 */
package net.daum.android.solcalendar.location.provider;

import android.net.Uri;

import java.util.Locale;

import net.daum.android.solcalendar.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URLs and replies of the places web API (text search, autocomplete, nearby search, details) and
 * of its geocoder. A reply that cannot be read gives null; one without results an empty cursor.
 */
public final class GoogleLocationApi {
    static final String PLACE_URL = "https://maps.googleapis.com/maps/api/place/";
    static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
    static final String API_KEY = "YOUR_GOOGLE_API_KEY";
    /** Nearby places are those within this many metres. */
    static final int NEARBY_RADIUS = 5000;

    private GoogleLocationApi() {
    }

    public static String buildSearchUrl(String query) {
        return place("textsearch").appendQueryParameter("query", query).build().toString();
    }

    public static String buildAutocompleteUrl(String query) {
        return place("autocomplete").appendQueryParameter("input", query).build().toString();
    }

    public static String buildNearbyUrl(String query, String lat, String lng) {
        // Nearby search takes its text as keyword rather than query, with the point as "lat,lng"
        // and radius sent as "5000".
        return place("nearbysearch").appendQueryParameter("keyword", query)
                .appendQueryParameter("location", lat + "," + lng)
                .appendQueryParameter("radius", String.valueOf(NEARBY_RADIUS)).build().toString();
    }

    public static String buildDetailsUrl(String reference) {
        return place("details").appendQueryParameter("reference", reference).build().toString();
    }

    /**
     * latLng must already be "lat,lng"; it is sent unchanged.
     */
    public static String buildGeocodeUrl(String latLng) {
        return Uri.parse(GEOCODE_URL).buildUpon().appendQueryParameter("latlng", latLng)
                .appendQueryParameter("language", Locale.getDefault().getLanguage())
                .appendQueryParameter("sensor", "true").build().toString();
    }

    private static Uri.Builder place(String api) {
        // getLanguage gives a bare code such as "ko" or "en", so names and addresses come back in
        // the device language.
        return Uri.parse(PLACE_URL + api + "/json").buildUpon()
                .appendQueryParameter("language", Locale.getDefault().getLanguage())
                .appendQueryParameter("sensor", "true").appendQueryParameter("key", API_KEY);
    }

    public static PlaceCursor parseSearch(String response) {
        return parseResults(response, "results");
    }

    public static PlaceCursor parseNearby(String response) {
        return parseResults(response, "results");
    }

    public static PlaceCursor parseGeocode(String response) {
        return parseResults(response, "results");
    }

    public static PlaceCursor parseDetails(String response) {
        return parseResults(response, "result");
    }

    /** Each prediction's description is "name, address". */
    public static PlaceCursor parseAutocomplete(String response) {
        if (response == null) {
            return null;
        }
        try {
            PlaceCursor cursor = new PlaceCursor();
            // Predictions sit at the top level of the reply; without the array the cursor is
            // empty.
            JSONArray predictions = new JSONObject(response).optJSONArray("predictions");
            for (int i = 0; predictions != null && i < predictions.length(); i++) {
                JSONObject prediction = predictions.getJSONObject(i);
                String description = prediction.getString("description");
                // Example: "Cafe X, 12 Main St, Seoul" gives name "Cafe X" and address "12 Main
                // St, Seoul"; with no ", " the whole text is the name and the address is empty.
                int comma = description.indexOf(", ");
                cursor.add(prediction.optString("reference"), comma < 0 ? description : description.substring(0, comma),
                        comma < 0 ? "" : description.substring(comma + 2), null, null);
            }
            return cursor;
        } catch (JSONException e) {
            Logger.warn("autocomplete reply: " + e.getMessage());
            return null;
        }
    }

    /** The places under the key, an array of results or one result; a geocoder result has only an address. */
    private static PlaceCursor parseResults(String response, String key) {
        if (response == null) {
            return null;
        }
        try {
            PlaceCursor cursor = new PlaceCursor();
            JSONObject reply = new JSONObject(response);
            JSONArray results = reply.optJSONArray(key);
            // When key names one object, as in details, it is wrapped into a one-element array;
            // when neither shape exists the array stays empty and so does the cursor.
            if (results == null) {
                results = new JSONArray();
                if (reply.optJSONObject(key) != null) {
                    results.put(reply.getJSONObject(key));
                }
            }
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                // formatted_address is used first and vicinity, given by nearby search, is the
                // fallback; with neither the address is the empty string.
                String address = result.optString("formatted_address", result.optString("vicinity"));
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                // Without a name, as for geocoder results, the address doubles as the name; a
                // result lacking geometry.location throws, so the whole reply gives null.
                cursor.add(result.optString("reference", null), result.optString("name", address), address,
                        location.getDouble("lat"), location.getDouble("lng"));
            }
            return cursor;
        } catch (JSONException e) {
            Logger.warn("places reply: " + e.getMessage());
            return null;
        }
    }
}
