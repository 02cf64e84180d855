/*
 * Runs the tasks sync against a local CalDAVServer. setUp creates a "tasks" collection, adds a
 * syncable account for the tasks authority with a matching Accounts row, and registers
 * TasksSyncScheduler for provider-change broadcasts. The first test follows a local insert through
 * the scheduler's one-minute alarm to a sync request, then runs TasksSyncService with
 * CalDAVServer.sync and checks VTODO text on the server and DIRTY flags locally in both
 * directions, deletions included. The second test checks how due and completion values convert
 * between the provider and the server, and that an edit the server refuses stays dirty until a
 * later sync succeeds.
 */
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
import java.util.TimeZone;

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
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Saved at construction because the second test switches the default to Seoul; tearDown
     * restores it.
     */
    private final TimeZone zone = TimeZone.getDefault();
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
        // Marking the account syncable for the authority lets the sync requests counted below
        // register for it.
        ContentResolver.setIsSyncable(account, TasksContract.AUTHORITY, 1);
        ContentValues values = new ContentValues();
        values.put(Accounts.ACCOUNT_NAME, account.name);
        values.put(Accounts.ACCOUNT_TYPE, account.type);
        // insertTask links tasks through ACCOUNT_ID 1, the id this first row is expected to get.
        resolver.insert(Accounts.CONTENT_URI, values);
        // Robolectric registers manifest receivers with their actions only; the manifest's filter also names
        // the provider's URI.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
        // The scheme lets the filter match broadcasts whose data is a content URI.
        filter.addDataScheme("content");
        app.registerReceiver(new TasksSyncScheduler(), filter);
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        server.close();
    }

    private Uri insertTask(String title) {
        ContentValues values = new ContentValues();
        values.put(Tasks.TITLE, title);
        // 20000 days past the epoch in clock fields; in the second test it goes to the server as a
        // date-only DUE.
        values.put(Tasks.DUE, 20000 * DAY);
        values.put(Tasks.ACCOUNT_ID, 1);
        return resolver.insert(Tasks.CONTENT_URI, values);
    }

    @Test
    public void aLocalChangeSchedulesTheSyncThatExchangesTasksWithTheServer() throws Exception {
        server.todo("tasks", "slides", "Print the slides");
        Uri report = insertTask("Write the report");
        // Idling delivers the provider-change broadcast to TasksSyncScheduler, which answers by
        // setting an alarm rather than syncing at once.
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The alarm runs on elapsed realtime, one minute after the change.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);
        // The create flag makes getStatus return a status even when no sync has been requested
        // yet, so the zero count can be read.
        assertEquals(0, ShadowContentResolver.getStatus(account, TasksContract.AUTHORITY, true).syncRequests);
        // Only after the alarm fires and the looper runs does a sync request exist for the
        // account.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowContentResolver.getStatus(account, TasksContract.AUTHORITY).syncRequests > 0);

        CalDAVServer.sync(TasksSyncService.class, TasksContract.AUTHORITY, account);
        String onServer = server.events("tasks");
        assertTrue(onServer, onServer.contains("BEGIN:VTODO") && onServer.contains("SUMMARY:Write the report"));
        // After the exchange both the server's task and the local one are present, and neither is
        // dirty.
        assertEquals("[Print the slides 0, Write the report 0]", tasks());

        // The client delete only flags the row; the next sync removes it on the server, and the
        // task removed on the server disappears locally.
        resolver.delete(report, null, null);
        server.remove("tasks", "slides");
        CalDAVServer.sync(TasksSyncService.class, TasksContract.AUTHORITY, account);
        assertFalse(server.events("tasks").contains("VTODO"));
        assertEquals("[]", tasks());
    }

    @Test
    public void editsTravelBothWaysAndAnUploadTheServerRefusesStaysPending() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        server.todo("tasks", "slides", "Print the slides");
        Uri report = insertTask("Write the report");
        CalDAVServer.sync(TasksSyncService.class, TasksContract.AUTHORITY, account);
        assertTrue(server.events("tasks").contains("DUE;VALUE=DATE:20241004"));

        ContentValues done = new ContentValues();
        // The completion is an instant, one hour past the due's UTC midnight, so it reaches the
        // server as 01:00 UTC together with STATUS:COMPLETED.
        done.put(Tasks.COMPLETED, 20000 * DAY + 3600000);
        resolver.update(report, done, null, null);
        // The server side changes title, due and status at once, and all three must come down in
        // one sync.
        server.todo("tasks", "slides", "Print the handouts", "DUE:20241005T090000Z", "STATUS:COMPLETED");
        CalDAVServer.sync(TasksSyncService.class, TasksContract.AUTHORITY, account);
        String onServer = server.events("tasks");
        // The next query shows due plus, through COMPLETED < Long.MAX_VALUE in SQL, 1 for each row
        // with a completion time below that bound; both rows read 1.
        assertTrue(onServer, onServer.contains("COMPLETED:20241004T010000Z") && onServer.contains("STATUS:COMPLETED"));
        // 09:00 UTC is 18:00 in Seoul, kept in the clock fields the app uses for a due
        assertEquals("[Print the handouts " + (20001 * DAY + 18 * 3600000) + " 1, Write the report " + 20000 * DAY + " 1]",
                tasks(Tasks.DUE + "||' '||(" + Tasks.COMPLETED + "<" + Long.MAX_VALUE + ")"));

        // With the server refusing writes, the sync still runs and downloads, but the local edit
        // cannot go up.
        server.setWritable(false);
        ContentValues edit = new ContentValues();
        edit.put(Tasks.TITLE, "Send the report");
        resolver.update(report, edit, null, null);
        CalDAVServer.sync(TasksSyncService.class, TasksContract.AUTHORITY, account);
        // Only the edited task stays dirty (1); the row the server sent is clean.
        assertEquals("[Print the handouts 0, Send the report 1]", tasks());
        server.setWritable(true);
        // The pending upload goes through on the next sync once writes are allowed again, clearing
        // the flag.
        CalDAVServer.sync(TasksSyncService.class, TasksContract.AUTHORITY, account);
        assertTrue(server.events("tasks").contains("SUMMARY:Send the report"));
        assertEquals("[Print the handouts 0, Send the report 0]", tasks());
    }

    /** Title and dirty flag of every row, flagged ones included. */
    private String tasks() {
        return tasks(Tasks.DIRTY);
    }

    /**
     * Reads through the sync-adapter URI so flagged rows show, and sorts by title so the order
     * does not depend on insertion or sync.
     */
    private String tasks(String column) {
        List<String> rows = new ArrayList<String>();
        Cursor c = resolver.query(TasksContract.asSyncAdapter(Tasks.CONTENT_URI), new String[] { Tasks.TITLE, column },
                null, null, Tasks.TITLE);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return rows.toString();
    }
}
