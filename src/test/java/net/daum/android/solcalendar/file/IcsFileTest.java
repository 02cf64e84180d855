/*
 * Exercises iCalendar import and export through the app's own screens, backed by a real
 * CalendarProvider under com.android.calendar and a mounted external storage. setUp creates the
 * Team calendar for each test. The flows open SettingPreferenceActivity, FileExplorerActivity or
 * IcsFileImportActivity and choose a calendar in the picker dialog with pickCalendar. Results are
 * read with awaitMessage, or by querying the provider through titles and events. Background work
 * finishes on the main looper, so every wait goes through await, which idles that looper and
 * polls.
 */
package net.daum.android.solcalendar.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.FileExplorerActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.settings.SettingPreferenceActivity;
import net.daum.android.solcalendar.sync.EventSyncContentHelper;
import net.daum.android.solcalendar.view.widget.CustomProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IcsFileTest {

    /**
     * Two one-hour events, each with a UID: Kickoff, then Review, which starts later and carries a
     * location. Lines end in CRLF as iCalendar requires, and titles read back sorted by DTSTART
     * give Kickoff, then Review.
     */
    static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
            + "BEGIN:VEVENT\r\nUID:kickoff-1\r\nDTSTAMP:20300101T000000Z\r\nDTSTART:20300110T090000Z\r\nDTEND:20300110T100000Z\r\nSUMMARY:Kickoff\r\nEND:VEVENT\r\n"
            + "BEGIN:VEVENT\r\nUID:review-2\r\nDTSTAMP:20300101T000000Z\r\nDTSTART:20300112T140000Z\r\nDTEND:20300112T150000Z\r\nSUMMARY:Review\r\nLOCATION:Room 4\r\nEND:VEVENT\r\n"
            + "END:VCALENDAR\r\n";

    /**
     * Id of the calendar created in setUp; tests pass it to the provider queries and match it in
     * the export file name.
     */
    long team;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Mounted storage lets the explorer list the storage folders and lets the export write its
        // file under Download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        team = addCalendar("Team");
    }

    @Test
    public void aFilePickedInSettingsIsImportedIntoTheChosenCalendar() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Calendars");
        folder.mkdirs();
        write(new File(folder, "team.ics"), ICS);
        // A non-calendar file sits in the same folder; the listing checked below shows only the
        // parent entry and the .ics file.
        write(new File(folder, "notes.txt"), "not a calendar");

        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        settings.findPreference("calendar_import").performClick(settings.getPreferenceScreen());
        // The settings screen starts the explorer for a result. Its intent builds the explorer and
        // is later used again to route the result back.
        ShadowActivity.IntentForResult open = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, open.intent).setup().get();
        ListView files = (ListView) explorer.findViewById(R.id.file_explorer_list);
        // from the download folder up to the storage roots, then down into the folder
        for (String name : List.of("../", "../", Environment.getExternalStorageDirectory().getName(), "Calendars")) {
            // tapFile looks the name up in the current listing, so each tap sees the folder that
            // the previous tap opened.
            tapFile(files, name);
        }
        assertEquals(List.of("../", "team.ics"), names(files));
        tapFile(files, "team.ics");
        explorer.findViewById(R.id.actionbar_done).performClick();
        ShadowActivity result = Shadows.shadowOf(explorer);
        // Robolectric does not pass results between activities built separately, so the explorer's
        // result code and intent are handed to the settings screen by hand. That result leads to
        // the calendar picker used next.
        Shadows.shadowOf(settings).receiveResult(open.intent, result.getResultCode(), result.getResultIntent());

        pickCalendar("Team");
        assertEquals(settings.getString(R.string.ics_import_ok), awaitMessage());
        assertEquals(List.of("Kickoff", "Review"), titles(team));
    }

    @Test
    public void anOpenedFileThatDoesNotParseShowsTheFailure() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.ics");
        // The content stops after a DTSTART that is not a date and has no END lines, so parsing
        // fails.
        write(file, "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART:garbage\r\n");
        Activity opener = Robolectric.buildActivity(IcsFileImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        pickCalendar("Team");
        // After the failed import the app starts CalendarActivity from the application. The wait
        // ends when that start is recorded; then the toast, the finishing opener and the still
        // empty Team calendar are checked.
        await(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(CalendarActivity.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(opener.getString(R.string.ics_import_fail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(opener.isFinishing());
        assertEquals(List.of(), titles(team));
    }

    @Test
    public void aSavedExportImportsBackIntoTheSameEvents() throws Exception {
        addEvent(team, "Kickoff", 1894266000000L, "Room 1"); // 2030-01-10 09:00 UTC
        addEvent(team, "Review", 1894456800000L, "Hall");    // 2030-01-12 14:00 UTC
        // Target for the round trip, empty until the saved file is imported into it.
        long copy = addCalendar("Copy");

        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
        settings.findPreference("calendar_export").performClick(settings.getPreferenceScreen());
        pickCalendar("Team");
        // The export dialog's positive button saves the file, which lands in the Download folder
        // checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(settings.getString(R.string.ics_export_ok), awaitMessage());
        // Export files are named daumcalendar_, then the calendar id, then an underscore; exactly
        // one must exist for Team.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Download").listFiles((dir, name) -> name.startsWith("daumcalendar_" + team + "_"));
        assertEquals(1, saved.length);
        // The download notification sends the file under the export's name.
        Notification done = Shadows.shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(settings.getString(R.string.ics_export), Shadows.shadowOf(done.contentIntent).getSavedIntent().getStringExtra(Intent.EXTRA_SUBJECT));

        Robolectric.buildActivity(IcsFileImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(saved[0]))).setup();
        pickCalendar("Copy");
        // The import runs in the background, so the test waits until both titles exist in Copy
        // before comparing.
        await(() -> titles(copy).size() == 2);
        // Equal lists mean that locations and times, not only titles, survived the round trip.
        assertEquals(events(team), events(copy));
    }

    @Test
    public void anExportedReminderRingsBeforeTheEvent() {
        // A null location is stored, since this test checks only the alarm.
        addEvent(team, "Kickoff", 1894266000000L, null);
        // The query has no selection; Kickoff is the only event in the provider, so the first row
        // holds its id.
        Cursor kickoff = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events._ID}, null, null, null);
        kickoff.moveToFirst();
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, kickoff.getLong(0));
        reminder.put(CalendarContract.Reminders.MINUTES, 15);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        ContentValues alarm = new ContentValues();
        alarm.put(CalendarContract.Events.HAS_ALARM, 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, kickoff.getLong(0)), alarm, null, null);
        kickoff.close();
        // Builds the export's VEvents for Team directly, without the settings screen; index 0 is
        // Kickoff, the only event.
        VEvent exported = new EventSyncContentHelper(RuntimeEnvironment.getApplication()).createVEventsInCalendarFromContentProvider(team).get(0);
        // A 15-minute reminder becomes a trigger of minus 15 minutes, an iCalendar duration
        // counted back from the event's start.
        assertEquals("-PT15M", ((VAlarm) exported.getAlarms().get(0)).getTrigger().getValue());
    }

    @Test
    public void sendSharesTheExportedFileOrSaysThereIsNothingToSend() throws Exception {
        long empty = addCalendar("Empty");
        addEvent(team, "Kickoff", 1894266000000L, null);
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();

        settings.findPreference("calendar_export").performClick(settings.getPreferenceScreen());
        pickCalendar("Empty");
        // Sending from a calendar with no events ends in the not-exists message rather than in a
        // share.
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        assertEquals(settings.getString(R.string.ics_export_fail_not_exists), awaitMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // The dialog is dismissed and the looper idled before the pause, so the second tap on the
        // preference is not taken as a repeat of the first.
        ShadowLooper.idleMainLooper();
        Thread.sleep(600); // the settings screen ignores a second tap within 500 ms
        settings.findPreference("calendar_export").performClick(settings.getPreferenceScreen());
        pickCalendar("Team");
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        // The export is written in the background; the wait ends once the share intent has been
        // started.
        await(() -> Shadows.shadowOf(settings).peekNextStartedActivity() != null);
        Intent send = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/calendar", send.getType());
        assertEquals(settings.getString(R.string.ics_export), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared stream's path is read back as a file to check that the exported text holds
        // Kickoff's summary.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("SUMMARY:Kickoff"));
    }

    /**
     * Inserts a one-hour event in UTC; the location may be null.
     */
    public static void addEvent(long calendarId, String title, long start, String location) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.EVENT_LOCATION, location);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, start + 3600000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    /** title, location, start and end of each event in the calendar. */
    static List<String> events(long calendarId) {
        List<String> rows = new ArrayList<String>();
        // Rows come ordered by DTSTART. Unlike titles, this does not filter out deleted rows, and
        // a null location prints as null.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND},
                CalendarContract.Events.CALENDAR_ID + "=?", new String[] {String.valueOf(calendarId)}, CalendarContract.Events.DTSTART);
        while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2) + "|" + c.getLong(3));
        c.close();
        return rows;
    }

    /**
     * Creates a local, visible calendar with owner access and returns its row id, parsed from the
     * inserted URI.
     */
    public static long addCalendar(String name) {
        ContentValues cal = new ContentValues();
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "a");
        cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
        cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        cal.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        cal.put(CalendarContract.Calendars.VISIBLE, 1);
        // The insert is made as a sync adapter for account a of type LOCAL, as the calendar
        // provider requires for creating calendars.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "a")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL").build();
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cal));
    }

    static List<String> titles(long calendarId) {
        List<String> titles = new ArrayList<String>();
        // Only rows not marked deleted count, ordered by start, so the result is the calendar's
        // titles in time order.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events.TITLE}, CalendarContract.Events.CALENDAR_ID + "=? AND deleted=0",
                new String[] {String.valueOf(calendarId)}, CalendarContract.Events.DTSTART);
        while (c.moveToNext()) titles.add(c.getString(0));
        c.close();
        return titles;
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static List<String> names(ListView files) {
        List<String> names = new ArrayList<String>();
        // Lists the explorer's current entry names in adapter order, including the ../ parent
        // entry.
        for (int i = 0; i < files.getAdapter().getCount(); i++) names.add(((FileItem) files.getAdapter().getItem(i)).getName());
        return names;
    }

    static void tapFile(ListView files, String name) {
        // A name that is not listed gives -1, and the click is then made at position -1 rather
        // than failing here.
        int row = names(files).indexOf(name);
        files.performItemClick(null, row, row);
    }

    /** Runs the main looper until the condition holds (work of background threads lands there). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Runs up to 500 rounds of idling plus a 10 ms sleep, about five seconds of sleeping. A
        // condition that already holds returns after one check and the final assert.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Waits for the calendar list dialog and taps the calendar with that name. */
    static void pickCalendar(String name) throws Exception {
        // The rows can only be read once all three are present: a showing dialog, its list view
        // and that list's adapter.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).getAdapter() != null);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built anew and matched on its title text. The first match is clicked,
            // and the looper is idled so the choice is acted on.
            TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.title);
            if (name.equals(title.getText().toString())) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row with that name ends the test with an AssertionError.
        throw new AssertionError("no calendar " + name);
    }

    /** Waits for the message dialog the task ends with and returns its text. */
    static String awaitMessage() throws Exception {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView text = d == null ? null : (TextView) d.findViewById(R.id.dialog_text);
            // A progress dialog, or a dialog with empty text, is not the final message, so the
            // wait passes over it.
            return d.isShowing() && !(d instanceof CustomProgressDialog) && text != null && text.getText().length() > 0;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
    }
}
