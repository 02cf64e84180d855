package net.daum.android.solcalendar.util;

import android.content.Context;
import android.text.format.Time;

import java.util.Calendar;

/**
 * Date helpers of the later-version views, over TimeUtils.
 */
public final class CalendarDateUtils {

    private CalendarDateUtils() {
    }

    public static String getTimeZone(Context context) {
        return TimeUtils.getTimeZone(context);
    }

    public static String getTimeZoneId(Context context) {
        return TimeUtils.getTimeZone(context);
    }

    public static String formatDateTime(Context context, long millis, int flags, String timeZone) {
        return TimeUtils.formatDateRange(context, millis, flags, timeZone);
    }

    /** A new Time days after base (before it when negative); base is left as it is. */
    public static Time addDays(Time base, int days) {
        Time time = new Time(base);
        time.monthDay += days;
        time.normalize(true);
        return time;
    }

    public static Calendar getCalendar(String timeZone, long millis) {
        return TimeUtils.getTimeWithTimezone(timeZone, millis);
    }
}
