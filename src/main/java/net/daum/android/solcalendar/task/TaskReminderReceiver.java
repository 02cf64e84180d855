package net.daum.android.solcalendar.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.alerts.AlertUtils;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.task.TasksContract.Alerts;

/**
 * Receives the TASK_REMINDER alarm the tasks provider sets (data reminderUri/<fire time in ms>):
 * the scheduled alerts due by then become fired, and one notification names their open tasks, as
 * alerts/AlertReceiver does for events.
 */
public class TaskReminderReceiver extends BroadcastReceiver {
    /** The event alerts' notification is AlertUtils.NOTIFICATION_ID. */
    static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The provider read the alert's UTC clock fields in the local zone; read them back the same way.
        Time time = new Time(TimeZone.getDefault().getID());
        time.set(ContentUris.parseId(intent.getData()));
        time.timezone = Time.TIMEZONE_UTC;
        String[] args = { Integer.toString(AlertUtils.STATE_SCHEDULED), Long.toString(time.normalize(true)) };

        List<Long> alertIds = new ArrayList<Long>();
        List<Long> taskIds = new ArrayList<Long>();
        Cursor c = context.getContentResolver().query(Alerts.CONTENT_URI, new String[] { "_id", Alerts.TASK_ID },
                Alerts.STATE + "=? AND " + Alerts.ALARM_TIME + "<=?", args, null);
        try {
            while (c.moveToNext()) {
                alertIds.add(c.getLong(0));
                if (!taskIds.contains(c.getLong(1))) {
                    taskIds.add(c.getLong(1));
                }
            }
        } finally {
            c.close();
        }
        ContentValues fired = new ContentValues();
        fired.put(Alerts.STATE, AlertUtils.STATE_FIRED);
        for (long id : alertIds) {
            context.getContentResolver().update(ContentUris.withAppendedId(Alerts.CONTENT_URI, id), fired, null, null);
        }

        List<CalendarItem> tasks = new ArrayList<CalendarItem>();
        for (long id : taskIds) {
            CalendarItem task = TaskAlertDao.findItem(id);
            if (task != null && !task.isCompleted()) {
                tasks.add(task);
            }
        }
        if (tasks.isEmpty()) {
            return;
        }

        CalendarItem first = tasks.get(0);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(first.getTitle())
                .setNumber(tasks.size())
                .setContentIntent(PendingIntent.getActivity(context, 0, CalendarActivity.newLaunchIntent(context, 1),
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        if (first.hasStartTime()) {
            builder.setContentText(AlertUtils.formatTime(context, first.getStartTime(), true));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}
