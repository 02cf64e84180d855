package net.daum.android.solcalendar.util;

import android.content.Context;

/**
 * Answers the user gave once, kept in the app's preferences.
 */
public final class SettingsUtil {
    private static final String MY_LOCATION_CONFIRMED = "preference_my_location_confirmed";

    private SettingsUtil() {
    }

    /** True once the user agreed that the map may show where the device is. */
    public static boolean isMyLocationConfirmed(Context context) {
        return PreferenceUtils.getSharedPreferences(context).getBoolean(MY_LOCATION_CONFIRMED, false);
    }

    public static void setMyLocationConfirmed(Context context, boolean confirmed) {
        PreferenceUtils.getSharedPreferences(context).edit().putBoolean(MY_LOCATION_CONFIRMED, confirmed).commit();
    }
}
