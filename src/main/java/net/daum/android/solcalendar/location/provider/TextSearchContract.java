package net.daum.android.solcalendar.location.provider;

import android.net.Uri;

/**
 * Type-ahead suggestions of SCLocationProvider. Parameters query, lat, lng.
 */
public final class TextSearchContract {
    public static final Uri CONTENT_URI = Uri.parse("content://" + LocationContract.AUTHORITY + "/autocomplete");

    private TextSearchContract() {
    }
}
