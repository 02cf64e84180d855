package net.daum.android.solcalendar.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.sync.CalDAVServer;
import net.daum.android.solcalendar.task.TasksContract.Accounts;
import net.daum.android.solcalendar.task.TasksContract.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TasksSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private CalDAVServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        server = new CalDAVServer();
        server.calendar("tasks", "Tasks");
        account = CalDAVServer.addAccount(AccountManager.get(app));
        ContentResolver.setIsSyncable(account, TasksContract.AUTHORITY, 1);
        ContentValues values = new ContentValues();
        values.put(Accounts.ACCOUNT_NAME, account.name);
        values.put(Accounts.ACCOUNT_TYPE, account.type);
        resolver.insert(Accounts.CONTENT_URI, values);
        // Robolectric registers manifest receivers with their actions only; the manifest's filter also names
        // the provider's URI.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
        filter.addDataScheme("content");
        app.registerReceiver(new TasksSyncScheduler(), filter);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private Uri insertTask(String title) {
        ContentValues values = new ContentValues();
        values.put(Tasks.TITLE, title);
        values.put(Tasks.ACCOUNT_ID, 1);
        return resolver.insert(Tasks.CONTENT_URI, values);
    }

    @Test
    public void aLocalChangeSchedulesTheSyncThatExchangesTasksWithTheServer() throws Exception {
        server.todo("tasks", "slides", "Print the slides");
        Uri report = insertTask("Write the report");
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);
        assertEquals(0, ShadowContentResolver.getStatus(account, TasksContract.AUTHORITY, true).syncRequests);
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowContentResolver.getStatus(account, TasksContract.AUTHORITY).syncRequests > 0);

        CalDAVServer.sync(TasksSyncService.class, TasksContract.AUTHORITY, account);
        String onServer = server.events("tasks");
        assertTrue(onServer, onServer.contains("BEGIN:VTODO") && onServer.contains("SUMMARY:Write the report"));
        assertEquals("[Print the slides 0, Write the report 0]", tasks());

        resolver.delete(report, null, null);
        server.remove("tasks", "slides");
        CalDAVServer.sync(TasksSyncService.class, TasksContract.AUTHORITY, account);
        assertFalse(server.events("tasks").contains("VTODO"));
        assertEquals("[]", tasks());
    }

    /** Title and dirty flag of every row, flagged ones included. */
    private String tasks() {
        List<String> rows = new ArrayList<String>();
        Cursor c = resolver.query(TasksContract.asSyncAdapter(Tasks.CONTENT_URI), new String[] { Tasks.TITLE, Tasks.DIRTY },
                null, null, Tasks.TITLE);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return rows.toString();
    }
}
