package net.daum.android.solcalendar.util;

import android.content.Context;
import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.CalendarApplication;

/**
 * Time zone helpers of the later-version classes, over TimeUtils. "The app zone" is the zone
 * chosen in the settings (TimeUtils.getTimeZone).
 */
public final class TimeZoneUtils {

    private TimeZoneUtils() {
    }

    public static String getTimeZone(Context context) {
        return TimeUtils.getTimeZone(context);
    }

    public static String getTimeZoneId(Context context) {
        return TimeUtils.getTimeZone(context);
    }

    public static Calendar getCalendar(Context context, long millis) {
        return TimeUtils.getTimeWithTimezone(context, millis);
    }

    /** The offset handed to the lunar converter (TimeUtils.getOffsetForLunar). */
    public static float getTimeZoneOffset(Context context) {
        return TimeUtils.getOffsetForLunar(context);
    }

    public static float getLunarOption(Context context) {
        return TimeUtils.getOffsetForLunar(context);
    }

    /**
     * Whole days from the date to today in the app zone (the D-day count): 0 today, positive for
     * a past date, negative for a coming one.
     */
    public static int getDayDifference(long millis) {
        Time time = new Time(TimeUtils.getTimeZone(CalendarApplication.getInstance()));
        time.setToNow();
        int today = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        time.set(millis);
        return today - Time.getJulianDay(millis, time.gmtoff);
    }

    public static int getDaysFromToday(long millis) {
        return getDayDifference(millis);
    }

    /** The app zone's offset from UTC at that instant, in milliseconds. */
    public static int getOffset(Context context, long millis) {
        return TimeZone.getTimeZone(TimeUtils.getTimeZone(context)).getOffset(millis);
    }

    public static String formatDateTime(Context context, long millis, int flags, String timeZone) {
        return TimeUtils.formatDateRange(context, millis, flags, timeZone);
    }

    /** DateUtils.formatDateRange in the app zone. */
    public static String formatDateRange(Context context, long start, long end, int flags) {
        return TimeUtils.formatDateRange(context, start, end, flags, TimeUtils.getTimeZone(context));
    }

    /**
     * The time left until an alert, worded like a reminder (TimeUtils.getReminderString): style
     * and mode place the "before" and "after" words.
     */
    public static String formatRemainingTime(Context context, int minutes, int style, int mode) {
        return TimeUtils.getReminderString(context, minutes, style, mode);
    }
}
