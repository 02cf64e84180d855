/*
 * Wraps Android SharedPreferences for the calendar app: key and default constants, typed getters
 * and setters for single settings, and generic put, get and hasKey helpers. Data lives in three
 * kinds of store: the private file SHARED_PREFS_NAME, which getSharedPreferences and most named
 * setters use; whatever getSharedPreference(context, prefsName) picks when no file name is given;
 * and widget files. Every write opens an editor for one key (setAgreeCollectLocation writes two)
 * and commits synchronously. A one-entry static cache speeds up user-defined calendar color
 * lookups and is refreshed by the color setter. It also switches the app locale and maps
 * list-preference values to their labels.
 */
package net.daum.android.solcalendar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.settings.PreferenceSyncCalendarActivity;
import net.daum.android.solcalendar.settings.SettingPreferenceActivity;

import org.apache.commons.lang.LocaleUtils;

public final class PreferenceUtils {

    public static final String TAG = PreferenceUtils.class.getSimpleName();

    /**
     * Main private file; getSharedPreferences reads it, so setters that name it explicitly stay
     * readable by the getters here.
     */
    public static final String SHARED_PREFS_NAME = "net.daum.android.solcalendar.preference";
    /**
     * Used as-is for the shared widget scale factor, and with a widget id appended as the name of
     * each per-widget file.
     */
    public static final String APP_WIDGET_SHARED_PREFS_NAME = "net.daum.android.solcalendar.preference_app_widget";

    public static interface Key {

        public static final String POPUP_NOTIFICATION = "preference_popup_notification";
        public static final String LAST_REQUESTED_TIME = "last_requested_time";

        public static final String NOTIFICATION_DETAIL = "preference_notification_detail";
        public static final String NOTIFICATION_BLOCKED = "preference_notification_blocked";
        public static final String NOTIFICATION_SOUND = "preference_notification_sound";
        public static final String VIBRATION = "preference_vibration";
        public static final String NOTIFICATION_AUTO_WAKEUP_ENABLED = "preference_notification_auto_wakeup_enabled";

        public static final String DEFAULT_ALARM_NOT_ALL_DAY = "preference_default_alarm_not_allday";
        public static final String DEFAULT_ALARM_ALL_DAY = "preference_default_alarm_allday";

        public static final String WIDGET_IMAGE_SCALE_FACTOR = "widget_image_scale_factor";
        public static final String APP_WIDGET_UPDATE_KEY = "app_widget_update";
        public static final String APP_WIDGET_MIN_WIDTH = "app_widget_min_width";
        public static final String APP_WIDGET_MIN_HEIGHT = "app_widget_min_height";
        public static final String APP_WIDGET_MAX_WIDTH = "app_widget_max_width";
        public static final String APP_WIDGET_MAX_HEIGHT = "app_widget_max_height";

        public static final String APP_WIDGET_PROGRESS_TRANSPARENCY = "app_widget_progress_transparency";
        public static final String APP_WIDGET_THEME = "app_widget_theme";
        public static final String APP_WIDGET_TIMEMILLIS = "app_widget_timemillis";
        public static final String APP_WIDGET_TARGET_YEAR = "target_year";
        public static final String APP_WIDGET_TARGET_MONTH = "target_month";

        public static final String DEFAULT_CALENDAR_ID = "default_calendar_id";
        public static final String DEFAULT_LOCAL_CREATED_CALENDAR_ID = "default_local_created_calendar_id";

        public static final String FIRST_DAY_OF_WEEK = "preferences_first_day_of_week";
        public static final String SHOW_NUMBER_OF_WEEK = "preferences_show_number_of_week_enabled";
        public static final String APP_TIMEZONE = "preferences_app_tmz";
        public static final String CALENDAR_TO_DISPLAY = "preferences_calendar_to_display";
        public static final String LOCALE = "preferences_locale";

        public static final String SYNC_USE_AUTO = "preference_sync_useauto";
        public static final String SYNC_SERVER_WINS = "preference_sync_serverwins";
        public static final String SYNC_AUTO_INTERVAL = "preference_sync_interval";
        public static final String SYNC_RANGE = "preference_sync_range";
        public static final String SYNC_RANGE_PAST = "preference_sync_range_past";
        public static final String SYNC_RANGE_FUTURE = "preference_sync_range_future";
        public static final String SYNC_ACCOUNT = "preference_sync_account";

        public static final String ACCOUNT_BOTTOM_CATEGORY = "preference_account_bottom_category";
        public static final String ADD_ACCOUNT = "preference_add_account";
        public static final String ADD_HOLIDAY_CALENDAR = "preference_add_holiday_calendar";
        public static final String ACCOUNT_DEVICE_CATEGORY = "preference_account_device_category";
        public static final String ACCOUNT_CALDAV_CATEGORY = "preference_account_caldav_category";

        public static final String CALENDAR_EXPORT = "calendar_export";
        public static final String CALENDAR_IMPORT = "calendar_import";

        public static final String APP_INFO = "preferences_app_info";
        public static final String APP_COMMS = "preferences_app_comms";
        public static final String APP_FIRST_RUN = "preference_app_first";
        public static final String APP_LAST_RESUME_TIMEMILLIS = "preference_app_last_resume_timemillis";
        public static final String AGREE_COLLECT_LOCATION = "preference_collect_location";
        public static final String DISPLAY_WEATHER_ENABLED = "preference_weather_enabled";
        public static final String DISPLAY_WEATHER_UNIT = "preferences_weather_unit";

        public static final String FILE_DOWNLOAD_PATH = "file_download_path";

        public static final String PUSH_NOTI_ENABLED = "push_noti_enabled";
        public static final String PUSH_NOTI_DEVICE_TOKEN = "push_noti_device_token";
        public static final String PUSH_NOTI_LAST_SEQ_NUM = "push_noti_last_seq_num";

        /**
         * Prefix joined with a calendar id to give one key per calendar, e.g. id 7 gives
         * "user_defined_calendar_color:7".
         */
        public static final String USER_DEFINED_CALENDAR_COLOR_KEY_PREFIX = "user_defined_calendar_color:";

    }

    public static interface DefaultValue {
        public static final boolean APP_INFO_REQUESTED_DEFAULT = false;
        public static final String TIMEZONE_DEFAULT = "default_tmz";
        public static final String SYNC_USE_AUTO = "true";
        public static final String SYNC_SERVER_WINS = "false";
        public static final String SYNC_AUTO_INTERVAL = "3600";
        public static final String SYNC_RANGE_FUTURE = "2";
        public static final String SYNC_RANGE_PAST = "2";

        /**
         * Returned when no color is stored; any stored value that equals -1 is therefore treated
         * exactly like no stored value.
         */
        public static final int USER_DEFINED_CALENDAR_COLOR_INVALID = -1;
    }

    // Single-entry cache of the last looked-up user defined calendar color.
    private static long cachedCalendarId = -1;
    /**
     * The id is replaced on every lookup, while the color may hold -1, which forces the next
     * lookup for that id back to storage.
     */
    private static int cachedCalendarColor = DefaultValue.USER_DEFINED_CALENDAR_COLOR_INVALID;

    /**
     * 0 when no request time has been saved.
     */
    public static long getLastRequestedAppInfoTime(Context context) {
        return getSharedPreferences(context).getLong(Key.LAST_REQUESTED_TIME, 0);
    }

    public static void setLastRequestedAppInfoTime(Context context, long timeMillis) {
        putSharedPreference(context, SHARED_PREFS_NAME, Key.LAST_REQUESTED_TIME, timeMillis);
    }


    public static boolean getDefaultNotificationAutoWakeUp(Context context) {
        return getSharedPreferences(context).getBoolean(Key.NOTIFICATION_AUTO_WAKEUP_ENABLED, false);
    }

    /**
     * The value is stored as a string and parsed here, 15 when unset; a non-numeric string makes
     * Integer.valueOf throw NumberFormatException.
     */
    public static int getDefaultReminderMinuteNotAllday(Context context) {
        String defaultMinute = getSharedPreferences(context).getString(Key.DEFAULT_ALARM_NOT_ALL_DAY, "15");
        return Integer.valueOf(defaultMinute);
    }

    /**
     * Same string parsing, with 720 minutes (12 hours) when unset.
     */
    public static int getDefaultReminderMinuteAllday(Context context) {
        String defaultMinute = getSharedPreferences(context).getString(Key.DEFAULT_ALARM_ALL_DAY, "720");
        return Integer.valueOf(defaultMinute);
    }


    /**
     * Reads the single shared widget file, not a per-widget one; 0 when unset.
     */
    public static float getDefaultWidgetScaleFactor(Context context) {
        float defaultValue = getSharedPreference(context, APP_WIDGET_SHARED_PREFS_NAME).getFloat(Key.WIDGET_IMAGE_SCALE_FACTOR, 0);
        return defaultValue;
    }

    public static void setDefaultWidgetScaleFactor(Context context, float factor) {
        putSharedPreference(context, PreferenceUtils.APP_WIDGET_SHARED_PREFS_NAME, Key.WIDGET_IMAGE_SCALE_FACTOR, factor);
    }

    /**
     * Both calendar ids go to the main file, and their getters return 0 when unset.
     */
    public static void setDefaultCalendarId(Context context, long calendarId) {
        putSharedPreference(context, SHARED_PREFS_NAME, Key.DEFAULT_CALENDAR_ID, calendarId);
    }

    public static long getDefaultCalendarId(Context context) {
        return getSharedPreferences(context).getLong(Key.DEFAULT_CALENDAR_ID, 0);
    }

    public static void setDefaultLocalCreatedCalendarId(Context context, long calendarId) {
        putSharedPreference(context, SHARED_PREFS_NAME, Key.DEFAULT_LOCAL_CREATED_CALENDAR_ID, calendarId);
    }

    public static long getDefaultLocalCreatedCalendarId(Context context) {
        return getSharedPreferences(context).getLong(Key.DEFAULT_LOCAL_CREATED_CALENDAR_ID, 0);
    }

    /**
     * Uses the application's base context so callers need none, and writes the per-calendar key in
     * the main file.
     */
    public static void setUserDefinedCalendarColor(long calendarId, int value) {
        putSharedPreference(CalendarApplication.getInstance().getBaseContext(), SHARED_PREFS_NAME, Key.USER_DEFINED_CALENDAR_COLOR_KEY_PREFIX + calendarId, value);
        // keep the cache in step with the stored value
        if (cachedCalendarId == calendarId) {
            cachedCalendarColor = value;
        }
    }

    /**
     * Reads the per-calendar key from the main file, -1 when absent.
     */
    private static int _getUserDefinedCalendarColor(long calendarId) {
        return getIntegerSharedPreference(CalendarApplication.getInstance().getBaseContext(), SHARED_PREFS_NAME, Key.USER_DEFINED_CALENDAR_COLOR_KEY_PREFIX + calendarId
                , DefaultValue.USER_DEFINED_CALENDAR_COLOR_INVALID);
    }

    /**
     * Uses the cache only when the id matches and a real color is cached, otherwise reads storage
     * and caches the result even if it is -1. Example: (3, red) with nothing stored reads -1 and
     * returns red; a repeat call reads storage again; after setUserDefinedCalendarColor(3, blue)
     * the next call for 3 reads storage once, then hits the cache. Alternating between ids 3 and 4
     * reads storage on every call.
     */
    public static int getUserDefinedCalendarColor(long calendarId, int originalCalendarColor) {
        int calenderColor = 0;
        if (cachedCalendarId == calendarId && cachedCalendarColor != DefaultValue.USER_DEFINED_CALENDAR_COLOR_INVALID) {
            calenderColor = cachedCalendarColor;
        } else {
            calenderColor = _getUserDefinedCalendarColor(calendarId);
            cachedCalendarColor = calenderColor;
        }
        cachedCalendarId = calendarId;
        return calenderColor == DefaultValue.USER_DEFINED_CALENDAR_COLOR_INVALID ? originalCalendarColor : calenderColor;
    }

    public static boolean getPushNotiEnabled(Context context) {
        return getBooleanSharedPreference(context, SHARED_PREFS_NAME, Key.PUSH_NOTI_ENABLED, false);
    }

    public static void setPushNotiEnabled(Context context, boolean enabled) {
        putSharedPreference(context, SHARED_PREFS_NAME, Key.PUSH_NOTI_ENABLED, enabled);
    }

    /**
     * null when no token has been saved.
     */
    public static String getPushNotiRegisteredDeviceToken(Context context) {
        return getSharedPreferences(context).getString(Key.PUSH_NOTI_DEVICE_TOKEN, null);
    }

    public static void setPushNotiRegisteredDeviceToken(Context context, String token) {
        putSharedPreference(context, SHARED_PREFS_NAME, Key.PUSH_NOTI_DEVICE_TOKEN, token);
    }

    /**
     * Uses the application context; -1 when no sequence number has been saved.
     */
    public static int getPushNotiLastSeqNum() {
        return getIntegerSharedPreference(CalendarApplication.getInstance().getApplicationContext(), SHARED_PREFS_NAME, Key.PUSH_NOTI_LAST_SEQ_NUM, -1);
    }

    public static void setPushNotiLastSeqNum(int seq_num) {
        putSharedPreference(CalendarApplication.getInstance().getApplicationContext(), SHARED_PREFS_NAME, Key.PUSH_NOTI_LAST_SEQ_NUM, seq_num);
    }

    /**
     * true until setFirstRun(context, false) is stored.
     */
    public static boolean isFirstRun(Context context) {
        return getSharedPreferences(context).getBoolean(Key.APP_FIRST_RUN, true);
    }

    public static void setFirstRun(Context context, boolean first) {
        putSharedPreference(context, SHARED_PREFS_NAME, Key.APP_FIRST_RUN, first);
    }

    public static boolean isShowNumberOfWeek(Context context) {
        return getSharedPreferences(context).getBoolean(Key.SHOW_NUMBER_OF_WEEK, false);
    }

    /**
     * Stored as a string of a Calendar day constant, default "1" (SUNDAY). "0" means follow the
     * default locale: under Locale.GERMANY GregorianCalendar reports MONDAY (2). A non-numeric
     * value throws NumberFormatException.
     */
    public static int getFirstDayOfWeek(Context context) {
        String firstDay = getSharedPreferences(context).getString(Key.FIRST_DAY_OF_WEEK, Integer.toString(Calendar.SUNDAY));
        int firstDayOfWeek = Integer.parseInt(firstDay);
        if (firstDayOfWeek == 0) {
            GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
            firstDayOfWeek = cal.getFirstDayOfWeek();
        }
        return firstDayOfWeek;
    }

    /**
     * Both flags must be true; consent defaults to false and the weather toggle to true, so
     * weather shows as soon as consent is stored unless the user switched it off.
     */
    public static boolean isEnableDisplayWeather(Context context) {
        return getSharedPreferences(context).getBoolean(Key.AGREE_COLLECT_LOCATION, false)
                && getSharedPreferences(context).getBoolean(Key.DISPLAY_WEATHER_ENABLED, true);
    }

    /**
     * Both keys go in one commit, and every call also resets the weather toggle to true, even when
     * agree is false.
     */
    public static void setAgreeCollectLocation(Context context, boolean agree) {
        SharedPreferences.Editor editor = getSharedPreference(context, SHARED_PREFS_NAME).edit();
        editor.putBoolean(Key.AGREE_COLLECT_LOCATION, agree);
        editor.putBoolean(Key.DISPLAY_WEATHER_ENABLED, true);
        editor.commit();
    }

    /**
     * The fallback is recomputed from the country on each call, so an unset unit follows the
     * current country.
     */
    public static String getWeatherDisplayType(Context context) {
        String defaultUnit = getDefaultWeatherUnit(context);
        return getSharedPreferences(context).getString(Key.DISPLAY_WEATHER_UNIT, defaultUnit);
    }

    /**
     * Gives "F" only for an exact lowercase match against the listed codes and "C" otherwise, so
     * "US" gives "C".
     */
    public static String getDefaultWeatherUnit(Context context) {
        String code = DeviceUtils.getCountryCode(context);
        return (code.equals("us") || code.equals("ja") || code.equals("ky") || code.equals("bz")
                || code.equals("bs") || code.equals("pw") || code.equals("pr") || code.equals("gu") || code.equals("vi")) ? "F" : "C"; // country codes defaulting to Fahrenheit
    }

    /**
     * Differs from the private getSharedPreference overloads, which pick their file by a possibly
     * empty name; use this one for keys written with SHARED_PREFS_NAME.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads defaults from the XML resource into the main file; with readAgain false Android reads
     * it only the first time, and existing values are never overwritten.
     */
    public static void setDefaultValues(Context context, int resourceId) {
        PreferenceManager.setDefaultValues(context, SHARED_PREFS_NAME, Context.MODE_PRIVATE, resourceId, false);
    }

    /**
     * Applies the general settings defaults before the sync settings defaults.
     */
    public static void initDefaultValues(Context context) {
        SettingPreferenceActivity.setDefaultValues(context);
        PreferenceSyncCalendarActivity.setDefaultValues(context);
    }

    /**
     * Passes a null file name, leaving the choice of file to getSharedPreference(context,
     * prefsName).
     */
    public static void putSharedPreference(Context context, String key, String value) {
        putSharedPreference(context, null, key, value);
    }

    /**
     * commit() writes to disk on the calling thread and its boolean result is ignored, so a failed
     * write is not reported.
     */
    public static void putSharedPreference(Context context, String prefsName, String key, String value) {
        Editor editor = getSharedPreference(context, prefsName).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putSharedPreference(Context context, String prefsName, String key, float value) {
        Editor editor = getSharedPreference(context, prefsName).edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void putSharedPreference(Context context, String key, int value) {
        putSharedPreference(context, null, key, value);
    }

    public static void putSharedPreference(Context context, String prefsName, String key, int value) {
        Editor editor = getSharedPreference(context, prefsName).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putSharedPreference(Context context, String key, boolean value) {
        putSharedPreference(context, null, key, value);
    }

    public static void putSharedPreference(Context context, String prefsName, String key, boolean value) {
        Editor editor = getSharedPreference(context, prefsName).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putSharedPreference(Context context, String key, long value) {
        putSharedPreference(context, null, key, value);
    }

    /**
     * Same one-key synchronous commit for long values such as calendar ids and timestamps.
     */
    public static void putSharedPreference(Context context, String prefsName, String key, long value) {
        Editor editor = getSharedPreference(context, prefsName).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static String getStringSharedPreference(Context context, String key, String defaultValue) {
        return getStringSharedPreference(context, null, key, defaultValue);
    }

    /**
     * Picks the file the same way as getSharedPreference, with the named-file branch written out
     * inline.
     */
    public static String getStringSharedPreference(Context context, String prefsName, String key, String defaultValue) {
        return DStringUtils.isEmpty(prefsName) ? getSharedPreference(context).getString(key, defaultValue) :  context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static int getIntegerSharedPreference(Context context, String key, int defaultValue) {
        return getIntegerSharedPreference(context, null, key, defaultValue);
    }

    /**
     * The calendar color and push sequence readers call this with SHARED_PREFS_NAME, reaching the
     * main file.
     */
    public static int getIntegerSharedPreference(Context context, String prefsName, String key, int defaultValue) {
        return DStringUtils.isEmpty(prefsName) ? getSharedPreference(context).getInt(key, defaultValue) : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static boolean getBooleanSharedPreference(Context context, String key, boolean defaultValue) {
        return getBooleanSharedPreference(context, null, key, defaultValue);
    }

    public static boolean getBooleanSharedPreference(Context context, String prefsName, String key, boolean defaultValue) {
        return DStringUtils.isEmpty(prefsName) ? getSharedPreference(context).getBoolean(key, defaultValue) : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static long getLongSharedPreference(Context context, String key, long defaultValue) {
        return getLongSharedPreference(context, null, key, defaultValue);
    }

    public static long getLongSharedPreference(Context context, String prefsName, String key, long defaultValue) {
        return DStringUtils.isEmpty(prefsName) ? getSharedPreference(context).getLong(key, defaultValue) : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    private static SharedPreferences getSharedPreference(Context context) {
        return getSharedPreference(context, null);
    }

    /**
     * When DStringUtils.isEmpty(prefsName) holds, returns the app's default preferences from
     * PreferenceManager; otherwise returns the named private file.
     */
    private static SharedPreferences getSharedPreference(Context context, String prefsName) {
        return DStringUtils.isEmpty(prefsName) ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * One file per widget, e.g. id 42 gives a name ending in "preference_app_widget42", kept apart
     * from the shared widget file.
     */
    public static SharedPreferences getAppWidgetSharedPreference(Context context, int appWidgetId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(APP_WIDGET_SHARED_PREFS_NAME + String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * contains reports the key whatever its stored type, using the same file choice as the
     * getters.
     */
    public static boolean hasKey(Context context, String prefsName, String key) {
        return DStringUtils.isEmpty(prefsName) ? PreferenceManager.getDefaultSharedPreferences(context).contains(key) : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).contains(key);
    }

    public static boolean hasKey(Context context, String key) {
        return hasKey(context, null, key);
    }

    /**
     * Linear search that returns the label at the index of the first matching value, e.g. "30"
     * with values {"15","30"} and labels {"15 min","30 min"} gives "30 min". It returns "" for
     * null input, for no match, or when the match index is past the end of entries. Matching uses
     * entryValue.equals, so the value's own equals decides.
     */
    public static CharSequence getEntryFromEntryValue(Object entryValue, CharSequence[] entries, CharSequence[] entryValues) {
        Log.d("PreferenceUtils", entryValue + "|" + entries);
        if (entryValue == null || entries == null || entryValues == null) {
            return "";
        }
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValue.equals(entryValues[i])) {
                if (i < entries.length) {
                    return entries[i];
                } else {
                    break;
                }
            }
        }

        return "";
    }

    public static void updateLocale(Context context, String locale) {
        if (TextUtils.isEmpty(locale)) {
            DebugUtils.d(TAG, "locale is empty.");
        } else {
            Locale loc = LocaleUtils.toLocale(locale);
            if (loc == null) {
                DebugUtils.d(TAG, String.format("%s is not valid locale.", locale));
            } else {
                // Maps language-only Chinese to Locale.CHINA (zh_CN), so region-specific Chinese
                // resources are chosen.
                if (loc.equals(Locale.CHINESE)) {
                    loc = Locale.CHINA;
                }
                // Sets the JVM default so code reading Locale.getDefault, such as
                // getFirstDayOfWeek's fallback, follows the new locale.
                Locale.setDefault(loc);
                Resources res = context.getResources();
                // Works on a copy so the live configuration is changed only through
                // updateConfiguration.
                Configuration conf = new Configuration(res.getConfiguration());
                conf.locale = loc;
                res.updateConfiguration(conf, res.getDisplayMetrics());

                // Also pushes the locale to the system Resources through the hidden static
                // updateSystemConfiguration, found by reflection; the receiver passed to invoke is
                // ignored for a static method. Any Throwable, such as a missing method, is logged
                // and swallowed, leaving the app-level change already applied.
                try {
                    Method method = Resources.class.getMethod("updateSystemConfiguration",
                            new Class[]{Configuration.class, DisplayMetrics.class});
                    final Configuration systemConfig = new Configuration(Resources.getSystem().getConfiguration());
                    systemConfig.locale = loc;
                    method.invoke(Resources.class, new Object[]{systemConfig,
                            Resources.getSystem().getDisplayMetrics()});
                } catch (Throwable e) {
                    DebugUtils.e(TAG, e);
                }
            }
        }
    }
}
