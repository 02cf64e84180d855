/*
 * Snoozes one event instance. Its fired alert is dismissed, a new scheduled alert row is inserted
 * five minutes from now, and a wakeup alarm sends the calendar's reminder broadcast at that time.
 * AlertReceiver then fires the row like any other, because the broadcast URI carries the row's own
 * alarm time.
 */
package net.daum.android.solcalendar.alerts;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;

/**
 * Snoozes one instance ("eventid", "eventstart", "eventend"): its fired alert is dismissed and a
 * new alert row is scheduled SNOOZE_DELAY later, with the provider's reminder broadcast as alarm.
 */
public class SnoozeAlarmsService extends IntentService {
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long SNOOZE_DELAY = 5 * 60 * 1000L;

    public SnoozeAlarmsService() {
        super("SnoozeAlarmsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long eventId = intent.getLongExtra("eventid", -1);
        long start = intent.getLongExtra("eventstart", -1);
        long end = intent.getLongExtra("eventend", -1);
        // Without an event id there is no alert to snooze.
        if (eventId == -1) {
            return;
        }
        // If this was the last fired alert, this call also cancels the notification.
        AlertUtils.dismissAlerts(this, new long[] { eventId }, start);

        long alarmTime = System.currentTimeMillis() + SNOOZE_DELAY;
        ContentValues values = new ContentValues();
        values.put(CalendarAlerts.EVENT_ID, eventId);
        values.put(CalendarAlerts.BEGIN, start);
        values.put(CalendarAlerts.END, end);
        values.put(CalendarAlerts.ALARM_TIME, alarmTime);
        values.put(CalendarAlerts.CREATION_TIME, System.currentTimeMillis());
        values.put(CalendarAlerts.STATE, AlertUtils.STATE_SCHEDULED);
        values.put(CalendarAlerts.MINUTES, 0);
        getContentResolver().insert(CalendarAlerts.CONTENT_URI, values);

        // The URI id equals the row's ALARM_TIME, which AlertReceiver uses as its upper bound.
        Intent reminder = new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                ContentUris.withAppendedId(CalendarContract.CONTENT_URI, alarmTime));
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Intents compare by their data, so each alarm time gets its own PendingIntent.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(this, 0, reminder, 0));
    }
}
