/*
 * Fires every scheduled alert whose alarm time has come, then builds one notification for all
 * currently fired alerts. The alarm time is the id at the end of the intent's data URI, and the
 * update's row count decides whether anything more happens. The fired rows are read by instance,
 * earliest begin first, into NotificationInfo objects handed to QuickResponseActivity, and the
 * first row gives the notification's title and time text. Preferences decide blocking, sound,
 * vibration and the full-screen pop-up.
 */
package net.daum.android.solcalendar.alerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.Settings;

import java.util.ArrayList;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.PreferenceUtils.Key;

/**
 * Receives the calendar provider's EVENT_REMINDER broadcast (data content://com.android.calendar/<alarmTime>):
 * the scheduled alerts due by then become fired, and one notification opens QuickResponseActivity
 * with the fired alerts, also at once over the lock screen when pop-up notification is on. The alert settings
 * block it, choose its sound ("" silent) and when it vibrates (0 always, 1 only in silent mode, 2 never).
 */
public class AlertReceiver extends BroadcastReceiver {
    /**
     * The loop reads the cursor by index 0 to 5, so this order must stay in step with it.
     */
    private static final String[] PROJECTION = { "title", "eventLocation", "begin", "end", "event_id", "allDay" };

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentValues values = new ContentValues();
        values.put(CalendarAlerts.STATE, AlertUtils.STATE_FIRED);
        values.put(CalendarAlerts.RECEIVED_TIME, System.currentTimeMillis());
        // The alarm time is an upper bound, so earlier alerts still scheduled fire too; e.g. data
        // ending in 1000 fires rows with alarm times 900 and 1000 but not 1100.
        int fired = context.getContentResolver().update(CalendarAlerts.CONTENT_URI, values,
                CalendarAlerts.STATE + "=? AND " + CalendarAlerts.ALARM_TIME + "<=?", new String[] {
                        Integer.toString(AlertUtils.STATE_SCHEDULED), Long.toString(ContentUris.parseId(intent.getData())) });
        SharedPreferences prefs = PreferenceUtils.getSharedPreferences(context);
        // A broadcast that fires nothing new notifies nothing, even when older fired alerts
        // remain.
        if (fired == 0 || prefs.getBoolean(Key.NOTIFICATION_BLOCKED, false)) {
            return;
        }

        ArrayList<NotificationInfo> notifications = new ArrayList<NotificationInfo>();
        // Reads every fired alert, not only those just fired, so earlier undismissed alerts stay
        // in the list.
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
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras
        // with the latest list.
        PendingIntent list = PendingIntent.getActivity(context, 0,
                QuickResponseActivity.newLaunchIntent(context, notifications), PendingIntent.FLAG_UPDATE_CURRENT);
        String sound = prefs.getString(Key.NOTIFICATION_SOUND, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        String vibration = prefs.getString(Key.VIBRATION, "1");
        // Vibrate and silent ringer modes both count as silent.
        boolean silent = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        // && binds tighter than ||: "0" always vibrates, "1" only when silent (so "1" in normal
        // mode sets no defaults), and any other value never vibrates.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(first.eventName)
                .setContentText(AlertUtils.formatTime(context, first.startMillis, first.allDay))
                .setNumber(notifications.size())
                .setContentIntent(list)
                .setSound(sound.isEmpty() ? null : Uri.parse(sound))
                .setDefaults(vibration.equals("0") || vibration.equals("1") && silent ? Notification.DEFAULT_VIBRATE : 0)
                .setAutoCancel(true);
        // The pop-up is on unless the preference turns it off.
        if (prefs.getBoolean(Key.POPUP_NOTIFICATION, true)) {
            builder.setFullScreenIntent(list, true);
        }
        // The fixed id makes each new notification replace the last one, and dismissAlerts cancels
        // it by the same id.
        Notification notification = builder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(AlertUtils.NOTIFICATION_ID, notification);
    }
}
