/*
 * Turns the platform Geocoder's forward and reverse lookups into PlaceCursor rows shaped like
 * those of the web sources. Each public method checks Geocoder.isPresent, builds a fresh Geocoder
 * and hands its address list to toCursor. An I/O failure is logged and gives null, so null means
 * no geocoder or a failed lookup, while an empty cursor means nothing matched.
 */
package net.daum.android.solcalendar.location.provider;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.util.Logger;

/**
 * Place search and reverse geocoding through the device's geocoder. Without a geocoder, or when it
 * fails, the result is null.
 */
public final class AndroidGeocoderHelper {
    private static final int MAX_RESULTS = 10;

    private AndroidGeocoderHelper() {
    }

    public static PlaceCursor search(Context context, String query) {
        if (!Geocoder.isPresent() || TextUtils.isEmpty(query)) {
            return null;
        }
        try {
            return toCursor(new Geocoder(context).getFromLocationName(query, MAX_RESULTS));
        } catch (IOException e) {
            Logger.warn("geocoder: " + e.getMessage());
            return null;
        }
    }

    public static PlaceCursor reverseGeocode(Context context, double lat, double lng) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // Only one address is asked for the point, so the cursor holds at most one row.
            return toCursor(new Geocoder(context).getFromLocation(lat, lng, 1));
        } catch (IOException e) {
            Logger.warn("geocoder: " + e.getMessage());
            return null;
        }
    }

    /** The address lines are joined with commas; the name is the feature's, else the first line. */
    private static PlaceCursor toCursor(List<Address> addresses) {
        PlaceCursor cursor = new PlaceCursor();
        // A null list from the geocoder is read as empty, giving an empty cursor.
        for (Address address : addresses == null ? new ArrayList<Address>() : addresses) {
            List<String> lines = new ArrayList<String>();
            // getMaxAddressLineIndex is -1 for an address without lines, so nothing is added and
            // text becomes the empty string.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            String text = TextUtils.join(",", lines);
            // Example: feature "City Hall" with lines "1 Main St" and "Springfield" gives name
            // "City Hall", text "1 Main St,Springfield"; without a feature name the name is "1
            // Main St".
            String name = address.getFeatureName() != null ? address.getFeatureName() : lines.isEmpty() ? text : lines.get(0);
            // The reference stays null since geocoder rows need no details lookup; a missing
            // coordinate is stored as null, not 0.
            cursor.add(null, name, text, address.hasLatitude() ? address.getLatitude() : null,
                    address.hasLongitude() ? address.getLongitude() : null);
        }
        return cursor;
    }
}
