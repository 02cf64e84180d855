/*
 * Exercises task reminders end to end under Robolectric. A task inserted through the tasks
 * provider, with reminder offsets joined into its notes, gets alert rows and a scheduled alarm.
 * Firing that alarm reaches TaskReminderReceiver, which posts a notification and advances the
 * alert's state. setUp pins the default zone to Asia/Seoul, aligns SystemClock with the wall clock
 * and computes one due value that both tests build their tasks around. The alerts helper prints
 * each alert as its lead time in minutes and its state, so assertions read like "30m:0".
 */
package net.daum.android.solcalendar.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;

import java.time.Clock;
import java.util.Arrays;
import java.util.TimeZone;

import net.daum.android.solcalendar.model.NoteReminderParser;
import net.daum.android.solcalendar.model.ReminderOffset;
import net.daum.android.solcalendar.task.TasksContract.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskReminderTest {
    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the instance is built, which is before setUp changes the default, so tearDown
     * puts back the zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ShadowAlarmManager alarms;
    private long due;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        // Keeps the Robolectric clock on the same now as the due computed below. That due is the
        // UTC midnight after now plus nine hours: at 15:00 UTC on day 20000 it comes to 20001 ×
        // DAY + 9 × HOUR.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        // tomorrow 09:00 in the clock fields the provider keeps
        due = (Clock.systemUTC().millis() / DAY + 1) * DAY + 9 * HOUR;
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Robolectric registers manifest receivers with their actions only; the manifest's filter also names
        // the content URI the alarm carries.
        IntentFilter filter = new IntentFilter(TasksContract.ACTION_TASK_REMINDER);
        // An IntentFilter with no data scheme rejects any intent that carries data, so the alarm's
        // content URI would not match without this line.
        filter.addDataScheme("content");
        app.registerReceiver(new TaskReminderReceiver(), filter);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Builds insert or update values for a task; a caller adds _ID or COMPLETED itself where a
     * test needs them.
     */
    private static ContentValues task(String title, String notes, long due) {
        ContentValues values = new ContentValues();
        values.put(Tasks.TITLE, title);
        values.put(Tasks.NOTES, notes);
        values.put(Tasks.DUE, due);
        return values;
    }

    /**
     * Wraps each minute count in a ReminderOffset and lets NoteReminderParser join them with a
     * fixed note text, so reminders travel inside the NOTES column. The first test checks that the
     * stored note comes back as just that text.
     */
    private static String reminders(int... minutes) {
        ReminderOffset[] offsets = new ReminderOffset[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            offsets[i] = new ReminderOffset(minutes[i]);
        }
        return NoteReminderParser.joinNotes("Bring the slides", Arrays.asList(offsets));
    }

    /**
     * Each alert gives (due - alarmTime) / 60000 minutes: an alarm 30 minutes before due with
     * state 0 prints "30m:0". No alerts gives "".
     */
    private String alerts(long taskId) {
        StringBuilder sb = new StringBuilder();
        for (TaskAlert alert : TaskAlertDao.getAlerts(taskId)) {
            sb.append((due - alert.getAlarmTime()) / 60000).append("m:").append(alert.getState()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void aReminderInTheNotesRingsAndTheNotificationNamesTheTask() {
        Uri uri = app.getContentResolver().insert(Tasks.CONTENT_URI, task("Present the plan", reminders(30), due));
        long id = ContentUris.parseId(uri);
        // The insert alone creates exactly one alert, 30 minutes ahead, in state 0.
        assertEquals("30m:0", alerts(id));
        // 08:30 on the day, in Seoul
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Seoul is nine hours ahead of UTC and has no daylight saving, so taking 9 * HOUR off the
        // clock-field time gives the real trigger instant.
        assertEquals(due - 30 * 60000 - 9 * HOUR, alarm.triggerAtTime);

        // Firing hands the alarm's intent to the receiver registered in setUp; idling the main
        // looper runs that work before the notification is read.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification notification = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(TaskReminderReceiver.NOTIFICATION_ID);
        assertEquals("Present the plan", notification.extras.getString(Notification.EXTRA_TITLE));
        // Delivery moves the same alert from state 0 to state 1.
        assertEquals("30m:1", alerts(id));
        assertEquals("Bring the slides", TaskAlertDao.findItem(id).getNote());
    }

    @Test
    public void anEditRebuildsTheAlertsAndCompletingTheTaskDropsThem() {
        long id = ContentUris.parseId(app.getContentResolver().insert(Tasks.CONTENT_URI,
                task("Present the plan", reminders(30, 1440), due)));
        Uri uri = ContentUris.withAppendedId(Tasks.CONTENT_URI, id);
        // without its _id in the values an update leaves the alerts as they are
        app.getContentResolver().update(uri, task("Present the plan", reminders(60), due), null, null);
        // The alerts are still the 30- and 1440-minute ones from the insert, in that order.
        assertEquals("30m:0 1440m:0", alerts(id));

        ContentValues edit = task("Present the plan", reminders(1440, 60), due);
        // With _ID present, the same kind of update rebuilds the alerts from the new notes, in the
        // order the notes list them.
        edit.put(Tasks._ID, id);
        app.getContentResolver().update(uri, edit, null, null);
        assertEquals("1440m:0 60m:0", alerts(id));

        // A completion time on the task leaves it with no alerts, though the notes still hold two
        // reminders.
        edit.put(Tasks.COMPLETED, due);
        app.getContentResolver().update(uri, edit, null, null);
        assertEquals("", alerts(id));
        // After the delete, TaskAlertDao no longer finds the task at all.
        app.getContentResolver().delete(uri, null, null);
        assertNull(TaskAlertDao.findItem(id));
    }
}
