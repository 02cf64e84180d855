/*
 * Builds request URLs for the venue web API's search and near-point completion, and reads their
 * JSON replies into PlaceCursor rows. Both URL builders start from venues, which adds the dated
 * version and the client parameters. Both parsers share parseVenues and differ only in the array
 * under "response" that holds the venues.
 */
package net.daum.android.solcalendar.location.provider;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.daum.android.solcalendar.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URLs and replies of the venue web API (search, and completion near a point). A reply that
 * cannot be read gives null; one without venues an empty cursor.
 */
public final class FoursquareLocationApi {
    static final String VENUES_URL = "https://api.foursquare.com/v2/venues/";

    private FoursquareLocationApi() {
    }

    public static String buildSearchUrl(String query) {
        // The search sends no position, unlike completion, which needs a point.
        return venues("search").appendQueryParameter("intent", "global").appendQueryParameter("query", query)
                .build().toString();
    }

    public static String buildAutocompleteUrl(String query, String lat, String lng) {
        // lat and lng are given as strings and sent joined as "lat,lng", e.g. "37.5,127.0".
        return venues("suggestcompletion").appendQueryParameter("ll", lat + "," + lng)
                .appendQueryParameter("query", query).build().toString();
    }

    /** The API version is the date of today; Locale.US keeps its digits ASCII. */
    private static Uri.Builder venues(String api) {
        return Uri.parse(VENUES_URL + api).buildUpon()
                .appendQueryParameter("v", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()))
                .appendQueryParameter("client_id", "YOUR_FOURSQUARE_CLIENT_ID")
                .appendQueryParameter("client_secret", "YOUR_FOURSQUARE_CLIENT_SECRET");
    }

    public static PlaceCursor parseSearch(String response) {
        return parseVenues(response, "venues");
    }

    public static PlaceCursor parseAutocomplete(String response) {
        return parseVenues(response, "minivenues");
    }

    private static PlaceCursor parseVenues(String response, String key) {
        if (response == null) {
            return null;
        }
        try {
            PlaceCursor cursor = new PlaceCursor();
            // A reply without a "response" object throws and gives null; one without the array
            // under key gives an empty cursor.
            JSONArray venues = new JSONObject(response).getJSONObject("response").optJSONArray(key);
            for (int i = 0; venues != null && i < venues.length(); i++) {
                // A venue without a name, a location object, or a lat or lng in it makes a getter
                // throw, so the whole reply gives null rather than a partial cursor.
                JSONObject venue = venues.getJSONObject(i);
                JSONObject location = venue.getJSONObject("location");
                // id and address use optString, so missing ones become the empty string, not null.
                cursor.add(venue.optString("id"), venue.getString("name"), location.optString("address"),
                        location.getDouble("lat"), location.getDouble("lng"));
            }
            return cursor;
        } catch (JSONException e) {
            Logger.warn("venues reply: " + e.getMessage());
            return null;
        }
    }
}
