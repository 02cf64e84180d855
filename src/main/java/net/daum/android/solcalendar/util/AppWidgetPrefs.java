package net.daum.android.solcalendar.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;

import net.daum.android.solcalendar.util.PreferenceUtils.Key;

/**
 * Preference access of the later-version classes, over PreferenceUtils. The three-argument
 * get/put calls use the default preference store, the four-argument ones the named file.
 */
public final class AppWidgetPrefs {

    /** Set when a goal is chosen; no screen of this version sets one. */
    private static final String KEY_GOAL_ID = "goal_id";
    /** Switches the promotions (seasonal events) off; no screen of this version sets it. */
    private static final String KEY_EVENT_DISABLED = "event_disabled";

    private AppWidgetPrefs() {
    }

    /** The app's settings file (PreferenceUtils.SHARED_PREFS_NAME). */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceUtils.getSharedPreferences(context);
    }

    /** The file of one widget instance. */
    public static SharedPreferences getPreferences(Context context, int appWidgetId) {
        return PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
    }

    public static SharedPreferences getWidgetPreferences(Context context, int appWidgetId) {
        return PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
    }

    public static int getFirstDayOfWeek(Context context) {
        return PreferenceUtils.getFirstDayOfWeek(context);
    }

    /** "C" or "F". */
    public static String getTemperatureUnit(Context context) {
        return PreferenceUtils.getWeatherDisplayType(context);
    }

    public static boolean isLocationAgreed(Context context) {
        return PreferenceUtils.getSharedPreferences(context).getBoolean(Key.AGREE_COLLECT_LOCATION, false);
    }

    /** -1 while no goal is set. */
    public static long getGoalId(Context context) {
        return getPreferences(context).getLong(KEY_GOAL_ID, -1L);
    }

    /** The items the widgets show; this version's widgets keep none of their own. */
    public static Collection<?> getWidgetItems(Context context) {
        return Collections.emptyList();
    }

    public static boolean shouldSkipEvent(Context context) {
        return isEventDisabled(context);
    }

    public static boolean isEventDisabled(Context context) {
        return getPreferences(context).getBoolean(KEY_EVENT_DISABLED, false);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceUtils.putSharedPreference(context, key, value);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return PreferenceUtils.getLongSharedPreference(context, key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        PreferenceUtils.putSharedPreference(context, key, value);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return PreferenceUtils.getIntegerSharedPreference(context, key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceUtils.putSharedPreference(context, key, value);
    }

    public static int getInt(Context context, String prefsName, String key, int defaultValue) {
        return PreferenceUtils.getIntegerSharedPreference(context, prefsName, key, defaultValue);
    }

    public static void putInt(Context context, String prefsName, String key, int value) {
        PreferenceUtils.putSharedPreference(context, prefsName, key, value);
    }

    public static void putBoolean(Context context, String prefsName, String key, boolean value) {
        PreferenceUtils.putSharedPreference(context, prefsName, key, value);
    }
}
