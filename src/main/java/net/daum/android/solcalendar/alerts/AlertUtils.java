package net.daum.android.solcalendar.alerts;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.CalendarAlerts;
import android.text.TextUtils;
import android.text.format.Time;

import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.TimeUtils;

/**
 * Helpers of the event alerts: the time text of an alert row and dismissing fired alerts.
 */
public class AlertUtils {
    /** Id of the one notification that lists the fired alerts. */
    public static final int NOTIFICATION_ID = 0;

    public static final int STATE_SCHEDULED = 0;
    public static final int STATE_FIRED = 1;
    public static final int STATE_DISMISSED = 2;

    /**
     * All-day: the date (UTC). Timed: the time in the app's zone, with the date first unless the
     * start is today.
     */
    public static String formatTime(Context context, long startMillis, boolean allDay) {
        if (allDay) {
            return CommonUtils.getShortDateTime(context, startMillis, Time.TIMEZONE_UTC);
        }
        String tz = TimeUtils.getTimeZone(context);
        String time = CommonUtils.getHourTime(context, startMillis, tz);
        Time now = new Time(tz);
        now.setToNow();
        Time start = new Time(tz);
        start.set(startMillis);
        if (Time.getJulianDay(startMillis, start.gmtoff) == Time.getJulianDay(now.toMillis(false), now.gmtoff)) {
            return time;
        }
        return CommonUtils.getShortDateTime(context, startMillis, tz) + " " + time;
    }

    /**
     * Marks the fired alerts of the given events (or of one instance when begin >= 0) dismissed,
     * and removes the notification once no fired alert is left.
     */
    public static void dismissAlerts(Context context, long[] eventIds, long begin) {
        if (eventIds == null || eventIds.length == 0) {
            return;
        }
        String[] args = new String[eventIds.length + (begin >= 0 ? 2 : 1)];
        String[] marks = new String[eventIds.length];
        args[0] = Integer.toString(STATE_FIRED);
        for (int i = 0; i < eventIds.length; i++) {
            args[i + 1] = Long.toString(eventIds[i]);
            marks[i] = "?";
        }
        String where = CalendarAlerts.STATE + "=? AND " + CalendarAlerts.EVENT_ID + " IN (" + TextUtils.join(",", marks) + ")";
        if (begin >= 0) {
            where += " AND " + CalendarAlerts.BEGIN + "=?";
            args[args.length - 1] = Long.toString(begin);
        }
        ContentValues values = new ContentValues();
        values.put(CalendarAlerts.STATE, STATE_DISMISSED);
        context.getContentResolver().update(CalendarAlerts.CONTENT_URI, values, where, args);

        Cursor cursor = context.getContentResolver().query(CalendarAlerts.CONTENT_URI, new String[] { CalendarAlerts._ID },
                CalendarAlerts.STATE + "=?", new String[] { Integer.toString(STATE_FIRED) }, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    return;
                }
            } finally {
                cursor.close();
            }
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
