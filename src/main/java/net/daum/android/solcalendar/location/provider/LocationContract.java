package net.daum.android.solcalendar.location.provider;

import android.net.Uri;

/**
 * Place search of SCLocationProvider: nearby places first, then the text search of each source.
 * Parameters query, lat, lng; rows as in {@link PlaceCursor}.
 */
public final class LocationContract {
    public static final String AUTHORITY = "net.daum.android.solcalendar.location.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/search");

    private LocationContract() {
    }
}
