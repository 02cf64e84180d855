/*
 * End-to-end sync tests against a live CalDAV server. Before each test a server starts with a
 * "work" calendar, an account pointing at it is added, and the clock is set to real time. Each
 * test edits events on one side or both, runs full syncs, and compares the provider's events with
 * the files the server stores. The server is closed after each test so that its process and store
 * do not outlive the test.
 */
package net.daum.android.solcalendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.android.providers.calendar.CalendarProvider;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;

    private CalDAVServer server;
    private ContentResolver resolver;
    private Account account;
    private long tomorrow;

    @Before
    public void setUp() throws Exception {
        // Robolectric's clock otherwise starts near zero; real time keeps the app's sync range and
        // the test's "tomorrow" events on the same timeline.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        // Start of the next UTC day: integer division floors the millis to whole days, adds one
        // and converts back. For example, 129600000 ms (1.5 days) gives (1 + 1) * 86400000 =
        // 172800000.
        tomorrow = (Clock.systemUTC().millis() / (24 * HOUR) + 1) * 24 * HOUR;
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        server = new CalDAVServer();
        // The calendar must exist on the server before the first sync so that sync can discover
        // it.
        server.calendar("work", "Work");
        account = CalDAVServer.addAccount(AccountManager.get(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server and deletes its store; skipping this leaves the process running.
        server.close();
    }

    @Test
    public void serverEventsComeDownAndAppChangesGoUp() throws Exception {
        server.event("work", "dentist", "Dentist", utc(tomorrow + 9 * HOUR));
        server.event("work", "gym", "Gym", utc(tomorrow + 18 * HOUR));
        // The first sync creates the calendar and downloads both events.
        CalDAVServer.sync(account);
        // titles() sorts by title, so lists compare as fixed strings.
        assertEquals("[Dentist, Gym]", titles().toString());

        resolver.insert(Events.CONTENT_URI, lunch());
        ContentValues edit = new ContentValues();
        edit.put(Events.TITLE, "Dentist at nine");
        // Local changes mark events dirty for the next sync to upload.
        resolver.update(eventUri("Dentist"), edit, null, null);
        resolver.delete(eventUri("Gym"), null, null);
        CalDAVServer.sync(account);

        String onServer = server.events("work");
        assertTrue(onServer, onServer.contains("SUMMARY:Lunch"));
        assertTrue(onServer, onServer.contains("SUMMARY:Dentist at nine"));
        assertFalse(onServer, onServer.contains("Gym"));
        assertEquals("[Dentist at nine, Lunch]", titles().toString());
        // After the upload, no event is dirty and every event has a server id.
        assertEquals(0, count(Events.DIRTY + "=1 OR " + Events._SYNC_ID + " IS NULL"));

        // the uploads changed the calendar's ctag: the next sync downloads, the one after finds it unchanged
        CalDAVServer.sync(account);
        // Counted after the sync that downloads the uploads' changes.
        int reports = server.requests("REPORT");
        CalDAVServer.sync(account);
        // An unchanged REPORT count shows that the last sync found the ctag unchanged and skipped
        // the download.
        assertEquals(reports, server.requests("REPORT"));
        assertEquals("[Dentist at nine, Lunch]", titles().toString());
    }

    @Test
    public void uploadsTheServerRefusesStayPendingUntilTheNextSync() throws Exception {
        server.event("work", "dentist", "Dentist", utc(tomorrow + 9 * HOUR));
        CalDAVServer.sync(account);
        // The calendar becomes read-only, so the server refuses writes.
        server.setWritable(false);
        resolver.insert(Events.CONTENT_URI, lunch());
        ContentValues edit = new ContentValues();
        edit.put(Events.TITLE, "Dentist at nine");
        resolver.update(eventUri("Dentist"), edit, null, null);
        CalDAVServer.sync(account);
        assertFalse(server.events("work").contains("Lunch"));
        // The new Lunch event and the edited Dentist event both stay dirty, ready for retry.
        assertEquals(2, count(Events.DIRTY + "=1"));

        server.setWritable(true);
        // With write access back, the same pending changes go up.
        CalDAVServer.sync(account);
        String onServer = server.events("work");
        assertTrue(onServer, onServer.contains("SUMMARY:Lunch"));
        assertTrue(onServer, onServer.contains("SUMMARY:Dentist at nine"));
        assertEquals(0, count(Events.DIRTY + "=1 OR " + Events._SYNC_ID + " IS NULL"));
    }

    @Test
    public void withServerWinsAnEditMadeOnBothSidesTakesTheServersCopy() throws Exception {
        // Per-account setting that makes the server's copy win a conflict.
        AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, "SYNC_SERVER_WINS", "true");
        server.event("work", "dentist", "Dentist", utc(tomorrow + 9 * HOUR));
        server.event("work", "gym", "Gym", utc(tomorrow + 18 * HOUR));
        CalDAVServer.sync(account);
        ContentValues edit = new ContentValues();
        edit.put(Events.TITLE, "Dentist in the app");
        resolver.update(eventUri("Dentist"), edit, null, null);
        edit.put(Events.TITLE, "Gym in the app");
        resolver.update(eventUri("Gym"), edit, null, null);
        // Rewrites the server copy under the same uid, so Dentist is now edited on both sides.
        server.event("work", "dentist", "Dentist on the server", utc(tomorrow + 9 * HOUR));
        CalDAVServer.sync(account);
        assertTrue(server.events("work").contains("SUMMARY:Dentist on the server"));
        // Dentist takes the server's title, while Gym keeps the app's edit.
        assertEquals("[Dentist on the server, Gym in the app]", titles().toString());

        // the edit without a conflict goes up once the server's changes are in
        CalDAVServer.sync(account);
        assertTrue(server.events("work").contains("SUMMARY:Gym in the app"));
        assertEquals(0, count(Events.DIRTY + "=1"));
    }

    private ContentValues lunch() {
        ContentValues lunch = new ContentValues();
        lunch.put(Events.CALENDAR_ID, calendarId());
        lunch.put(Events.TITLE, "Lunch");
        lunch.put(Events.DTSTART, tomorrow + 12 * HOUR);
        lunch.put(Events.DTEND, tomorrow + 13 * HOUR);
        // The provider needs a time zone for an event that is not all-day.
        lunch.put(Events.EVENT_TIMEZONE, "UTC");
        return lunch;
    }

    private long calendarId() {
        // The calendar is found by account and by the display name that the server's collection
        // gave it.
        Cursor c = resolver.query(Calendars.CONTENT_URI, new String[] { Calendars._ID },
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.CALENDAR_DISPLAY_NAME + "=?",
                new String[] { account.name, "Work" }, null);
        try {
            // Fails if no sync has created the calendar yet.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private Uri eventUri(String title) {
        Cursor c = resolver.query(Events.CONTENT_URI, new String[] { Events._ID }, Events.TITLE + "=?",
                new String[] { title }, null);
        try {
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(Events.CONTENT_URI, c.getLong(0));
        } finally {
            c.close();
        }
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // Only the synced calendar's events, sorted by title.
        Cursor c = resolver.query(Events.CONTENT_URI, new String[] { Events.TITLE }, Events.CALENDAR_ID + "=?",
                new String[] { String.valueOf(calendarId()) }, Events.TITLE);
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    /**
     * Counts across all events, whatever calendar they belong to.
     */
    private int count(String selection) {
        Cursor c = resolver.query(Events.CONTENT_URI, new String[] { Events._ID }, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static String utc(long millis) {
        // The same UTC form that CalDAVServer.event takes for DTSTART; the UTC zone makes the
        // literal Z correct.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }
}
