package net.daum.android.solcalendar.location.provider;

import android.net.Uri;

/**
 * The details of one place of SCLocationProvider. Parameter reference, from a search row.
 */
public final class ReferenceSearchContract {
    public static final Uri CONTENT_URI = Uri.parse("content://" + LocationContract.AUTHORITY + "/details");

    private ReferenceSearchContract() {
    }
}
