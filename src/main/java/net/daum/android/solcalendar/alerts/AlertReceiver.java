package net.daum.android.solcalendar.alerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract.CalendarAlerts;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;

/**
 * Receives the calendar provider's EVENT_REMINDER broadcast (data content://com.android.calendar/<alarmTime>):
 * the scheduled alerts due by then become fired, and one notification opens QuickResponseActivity
 * with the fired alerts, also at once over the lock screen.
 */
public class AlertReceiver extends BroadcastReceiver {
    private static final String[] PROJECTION = { "title", "eventLocation", "begin", "end", "event_id", "allDay" };

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentValues values = new ContentValues();
        values.put(CalendarAlerts.STATE, AlertUtils.STATE_FIRED);
        values.put(CalendarAlerts.RECEIVED_TIME, System.currentTimeMillis());
        int fired = context.getContentResolver().update(CalendarAlerts.CONTENT_URI, values,
                CalendarAlerts.STATE + "=? AND " + CalendarAlerts.ALARM_TIME + "<=?", new String[] {
                        Integer.toString(AlertUtils.STATE_SCHEDULED), Long.toString(ContentUris.parseId(intent.getData())) });
        if (fired == 0) {
            return;
        }

        ArrayList<NotificationInfo> notifications = new ArrayList<NotificationInfo>();
        Cursor cursor = context.getContentResolver().query(CalendarAlerts.CONTENT_URI_BY_INSTANCE, PROJECTION,
                CalendarAlerts.STATE + "=?", new String[] { Integer.toString(AlertUtils.STATE_FIRED) }, "begin ASC,title ASC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                NotificationInfo info = new NotificationInfo();
                info.eventName = cursor.getString(0);
                info.location = cursor.getString(1);
                info.startMillis = cursor.getLong(2);
                info.endMillis = cursor.getLong(3);
                info.eventId = cursor.getLong(4);
                info.allDay = cursor.getInt(5) != 0;
                notifications.add(info);
            }
        } finally {
            cursor.close();
        }
        if (notifications.isEmpty()) {
            return;
        }

        NotificationInfo first = notifications.get(0);
        PendingIntent list = PendingIntent.getActivity(context, 0,
                QuickResponseActivity.newLaunchIntent(context, notifications), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(first.eventName)
                .setContentText(AlertUtils.formatTime(context, first.startMillis, first.allDay))
                .setNumber(notifications.size())
                .setContentIntent(list)
                .setFullScreenIntent(list, true)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(AlertUtils.NOTIFICATION_ID, notification);
    }
}
