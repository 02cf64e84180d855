package net.daum.android.solcalendar.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.provider.CalendarContract.CalendarCache;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.PreferenceUtils.DefaultValue;
import net.daum.android.solcalendar.util.PreferenceUtils.Key;
import net.daum.android.solcalendar.view.widget.ReminderHelper;

/**
 * Date helpers around the app's own time zone (setting "preferences_app_tmz"; "default_tmz" means
 * the device zone).
 */
public class TimeUtils {

    private static final String TAG = TimeUtils.class.getSimpleName();

    /** Lunar offsets (hours) handed to LunarUtils; -1 = no lunar calendar for the locale. */
    private static final float LUNAR_KOREA = 9f, LUNAR_CHINA = 8f, LUNAR_NONE = -1f;

    public static String getTimeZone(Context context) {
        String tz = PreferenceUtils.getSharedPreferences(context).getString(Key.APP_TIMEZONE, DefaultValue.TIMEZONE_DEFAULT);
        return DefaultValue.TIMEZONE_DEFAULT.equals(tz) ? TimeZone.getDefault().getID() : tz;
    }

    public static void setTimeZone(Context context, String timeZone) {
        setTimeZone(context, timeZone, true);
    }

    /**
     * Saves the app zone when save is set, then tells the calendar provider (CalendarCache) which
     * zone to expand instances in: the device zone ("auto") while the saved setting is
     * "default_tmz", else timeZone.
     */
    public static void setTimeZone(Context context, String timeZone, boolean save) {
        if (save) {
            PreferenceUtils.putSharedPreference(context, PreferenceUtils.SHARED_PREFS_NAME, Key.APP_TIMEZONE, timeZone);
        }
        boolean auto = DefaultValue.TIMEZONE_DEFAULT.equals(PreferenceUtils.getSharedPreferences(context)
                .getString(Key.APP_TIMEZONE, DefaultValue.TIMEZONE_DEFAULT));
        ContentValues values = new ContentValues();
        values.put(CalendarCache.VALUE, auto ? CalendarCache.TIMEZONE_TYPE_AUTO : CalendarCache.TIMEZONE_TYPE_HOME);
        context.getContentResolver().update(CalendarCache.URI, values, CalendarCache.KEY + "=?",
                new String[] { CalendarCache.KEY_TIMEZONE_TYPE });
        if (!auto) {
            values.put(CalendarCache.VALUE, timeZone);
            context.getContentResolver().update(CalendarCache.URI, values, CalendarCache.KEY + "=?",
                    new String[] { CalendarCache.KEY_TIMEZONE_INSTANCES });
        }
        DebugUtils.d(TAG, "app time zone: ", timeZone);
    }

    public static Calendar getTimeWithTimezone(Context context, long millis) {
        return getTimeWithTimezone(getTimeZone(context), millis);
    }

    /** A null zone means the device zone. */
    public static Calendar getTimeWithTimezone(String timeZone, long millis) {
        Calendar cal = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone));
        cal.setTimeInMillis(millis);
        return cal;
    }

    public static float getOffsetForLunar(Context context) {
        return getOffsetForLunar(context, true);
    }

    /**
     * Korean locales use the Korean lunar calendar, Chinese ones the Chinese. With checkLocale
     * false every other locale gets the Korean one instead of -1.
     */
    public static float getOffsetForLunar(Context context, boolean checkLocale) {
        String language = DeviceUtils.getLanguage(context);
        if (Locale.CHINESE.getLanguage().equals(language)) {
            return LUNAR_CHINA;
        }
        return !checkLocale || DeviceUtils.isKoreaLocale(context) ? LUNAR_KOREA : LUNAR_NONE;
    }

    public static String formatDateRange(Context context, long millis, int flags, String timeZone) {
        return formatDateRange(context, millis, millis, flags, timeZone);
    }

    public static String formatDateRange(Context context, long start, long end, int flags, String timeZone) {
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, start, end, flags, timeZone).toString();
    }

    /** hour is 0..12 with isAm giving the half of the day; 12 AM is 0, 12 PM is 12. */
    public static int to24HourFormat(int hour, boolean isAm) {
        return hour % 12 + (isAm ? 0 : 12);
    }

    /**
     * Label such as "10 minutes before" (minutes > 0) or "2 hours after" (minutes < 0). The
     * indexes (ReminderHelper.PREFIX/POSTFIX) say whether the before/after word goes in front.
     */
    public static String getReminderString(Context context, int minutes, int beforeIndex, int afterIndex) {
        Resources res = context.getResources();
        if (minutes == 0) {
            return res.getString(R.string.alert_reminder_time_now);
        }
        int m = Math.abs(minutes);
        String amount;
        if (m % 1440 == 0) {
            amount = res.getQuantityString(R.plurals.Ndays, m / 1440, m / 1440);
        } else if (m % 60 == 0) {
            amount = res.getQuantityString(R.plurals.Nhours, m / 60, m / 60);
        } else {
            amount = res.getQuantityString(R.plurals.Nminutes, m, m);
        }
        String word = res.getString(minutes > 0 ? R.string.before : R.string.after);
        int index = minutes > 0 ? beforeIndex : afterIndex;
        return index == ReminderHelper.PREFIX ? word + " " + amount : amount + " " + word;
    }

    public static boolean makeAllDayByNotStartTimeAndEndTime(Context context, long start, long end, long current) {
        return makeAllDayByNotStartTimeAndEndTime(getTimeZone(context), start, end, current);
    }

    /** True when the event covers the whole day of current, in timeZone. */
    public static boolean makeAllDayByNotStartTimeAndEndTime(String timeZone, long start, long end, long current) {
        Calendar day = startOfDay(getTimeWithTimezone(timeZone, current));
        long dayStart = day.getTimeInMillis();
        day.add(Calendar.DATE, 1);
        return start <= dayStart && end >= day.getTimeInMillis();
    }

    public static Calendar getConvertedStartTimeWhenNotToday(Context context, long start, long end, long current) {
        return getConvertedStartTimeWhenNotToday(getTimeZone(context), start, end, current);
    }

    public static Calendar getConvertedStartTimeWhenNotToday(String timeZone, long start, long end, long current) {
        return getConvertedStartTimeWhenNotToday(getTimeWithTimezone(timeZone, start),
                getTimeWithTimezone(timeZone, end), getTimeWithTimezone(timeZone, current));
    }

    /** A start on an earlier day than current becomes current's 00:00:00; else start itself. */
    public static Calendar getConvertedStartTimeWhenNotToday(Calendar start, Calendar end, Calendar current) {
        Calendar dayStart = startOfDay((Calendar) current.clone());
        return start.before(dayStart) ? dayStart : start;
    }

    /** An end on a later day than current becomes current's 23:59:59; else end itself. */
    public static Calendar getConvertedEndTimeWhenNotToday(Calendar start, Calendar end, Calendar current) {
        Calendar dayEnd = startOfDay((Calendar) current.clone());
        dayEnd.add(Calendar.DATE, 1);
        dayEnd.add(Calendar.SECOND, -1);
        return end.after(dayEnd) ? dayEnd : end;
    }

    private static Calendar startOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * All-day times are stored at UTC midnight; returns the same calendar date's midnight in
     * timeZone. recycle may be null.
     */
    public static long convertAlldayUtcToLocal(Time recycle, long utcTime, String timeZone) {
        Time t = recycle == null ? new Time() : recycle;
        t.timezone = Time.TIMEZONE_UTC;
        t.set(utcTime);
        t.timezone = timeZone;
        return t.normalize(true);
    }

    /**
     * Converts a comma list of RFC 5545 date-times ("yyyyMMdd'T'HHmmss", with a trailing Z for UTC)
     * from fromTz to toTz. Plain dates are kept as they are.
     */
    public static String getTimeZoneConvertedDateTimeString(String dateTimes, String fromTz, String toTz) {
        SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone(toTz));
        boolean utc = Time.TIMEZONE_UTC.equals(toTz);
        StringBuilder sb = new StringBuilder();
        for (String value : dateTimes.split(",")) {
            String v = value.trim();
            if (v.matches("\\d{8}T\\d{6}Z?")) {
                in.setTimeZone(v.endsWith("Z") ? TimeZone.getTimeZone(Time.TIMEZONE_UTC)
                        : fromTz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(fromTz));
                try {
                    v = out.format(in.parse(v.substring(0, 15))) + (utc ? "Z" : "");
                } catch (ParseException e) {
                    DebugUtils.e(TAG, e, v);
                }
            }
            sb.append(sb.length() == 0 ? "" : ",").append(v);
        }
        return sb.toString();
    }

    /**
     * Date (and time unless allDay) of an event for a message, in timeZone. The year is left out
     * when the event starts in the same year as now.
     */
    public static String getDisplayedDatetime(long start, long end, long now, String timeZone, boolean allDay, Context context) {
        String tz = allDay ? Time.TIMEZONE_UTC : timeZone;
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
        if (!allDay) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        boolean sameYear = getTimeWithTimezone(tz, start).get(Calendar.YEAR) == getTimeWithTimezone(timeZone, now).get(Calendar.YEAR);
        flags |= sameYear ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR;
        return formatDateRange(context, start, Math.max(start, end), flags, tz);
    }
}
