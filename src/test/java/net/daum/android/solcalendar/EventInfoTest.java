/*
 * Drives the event details screen through Robolectric against a calendar content provider. Rows
 * are inserted through the resolver, and the screen is reached either from an agenda row or from a
 * plain events URI. The tests check its labels, its hand-off to the editor and its delete choices.
 * insertEvent builds an owned calendar plus a one-hour event on top of insert, and waitFor pumps
 * the main looper until asynchronous loads finish. begins reads back which instances of a series
 * remain, and a third test round-trips the launch intent through a Parcel.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.time.Clock;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import net.daum.android.solcalendar.model.AgendaModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventInfoTest {

    /** A calendar the user owns, holding a one-hour event at the given time. */
    public static long insertEvent(String title, long start, String rrule) {
        // Calendars can only be inserted by a sync adapter, which is why the URI carries the
        // caller flag together with the account name and type that match the row's values.
        Uri calendars = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me@example.com")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        // 700 is CalendarContract's owner access level; the owner account also equals the event's
        // organizer and the e-mail of the "Me" attendee the first test adds.
        long calendarId = insert(calendars, Calendars.ACCOUNT_NAME, "me@example.com", Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL, Calendars.CALENDAR_DISPLAY_NAME, "Work", Calendars.CALENDAR_ACCESS_LEVEL, 700,
                Calendars.OWNER_ACCOUNT, "me@example.com", Calendars.CALENDAR_COLOR, 0xff3366cc);
        // A single event gets DTEND one hour after start; a recurring one must instead carry a
        // DURATION, here one hour as "P3600S", because the provider expands instances from RRULE
        // plus DURATION. When rrule is null the RRULE key is still passed and stored as null.
        return insert(Events.CONTENT_URI, Events.CALENDAR_ID, calendarId, Events.TITLE, title, Events.DTSTART, start,
                rrule == null ? Events.DTEND : Events.DURATION, rrule == null ? start + 3600000L : "P3600S",
                Events.RRULE, rrule, Events.EVENT_TIMEZONE, "UTC", Events.EVENT_LOCATION, "Cafe", Events.DESCRIPTION, "Bring notes",
                Events.HAS_ALARM, 1, Events.HAS_ATTENDEE_DATA, 1, Events.ORGANIZER, "me@example.com");
    }

    /**
     * Takes alternating column names and values, so pairs must have even length with a String in
     * every even slot. Each value is stored as its string form (a null stays null), leaving the
     * provider to read numbers from text; the id is parsed from the returned row URI.
     */
    public static long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        }
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 10 ms between checks so that
     * results posted back from other threads get delivered; after roughly two seconds the final
     * assert fails the test if the condition still does not hold.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The id must exist in the activity and name a TextView, or the cast and lookup fail.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anAgendaRowOpensTheDetailsWhoseEditButtonOpensTheEditor() throws Exception {
        Activity calendar = StartCalendar.launch().get();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        // Calendar.getInstance keeps the current seconds and milliseconds, so they are cut off
        // here: for example 36,125,512 ms rounds down to 36,120,000. The exact minute matters
        // because the editor's beginTime extra is later compared with start.
        long start = tomorrow.getTimeInMillis() / 60000 * 60000;
        long eventId = insertEvent("Team lunch", start, null);
        // A 10-minute reminder, which the details screen must render as "10 minutes before".
        insert(Reminders.CONTENT_URI, Reminders.EVENT_ID, eventId, Reminders.MINUTES, 10, Reminders.METHOD, 1);
        insert(Attendees.CONTENT_URI, Attendees.EVENT_ID, eventId, Attendees.ATTENDEE_NAME, "Ann", Attendees.ATTENDEE_EMAIL,
                "ann@example.com", Attendees.ATTENDEE_RELATIONSHIP, 1, Attendees.ATTENDEE_STATUS, 1);
        // The second attendee uses the owner's e-mail, and its status is the one the screen is
        // expected to report as the user's own response, "Maybe".
        insert(Attendees.CONTENT_URI, Attendees.EVENT_ID, eventId, Attendees.ATTENDEE_NAME, "Me", Attendees.ATTENDEE_EMAIL,
                "me@example.com", Attendees.ATTENDEE_RELATIONSHIP, 2, Attendees.ATTENDEE_STATUS, 4);

        // The wait that follows needs this call to bring up the agenda list around start; more
        // than two adapter rows are required before the list is searched.
        CalendarController.getInstance(calendar).sendEvent(4, 3, start);
        waitFor(() -> calendar.findViewById(R.id.agenda_list) != null
                && ((ListView) calendar.findViewById(R.id.agenda_list)).getAdapter().getCount() > 2);
        ListView agenda = (ListView) calendar.findViewById(R.id.agenda_list);
        int row = 0;
        // Agenda rows mix other items with AgendaModel rows, some of them without an event, so the
        // scan skips ahead to the row whose event id equals the inserted one.
        while (!(agenda.getAdapter().getItem(row) instanceof AgendaModel) || ((AgendaModel) agenda.getAdapter().getItem(row)).event == null
                || ((AgendaModel) agenda.getAdapter().getItem(row)).event.id != eventId) {
            row++;
        }
        // Position and id are both row; no view is passed, so the click listener has to work from
        // the position alone.
        agenda.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        // The click only records the start request; the next started intent is read from the
        // shadow and must target the details screen.
        Intent opened = Shadows.shadowOf(calendar).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), opened.getComponent().getClassName());

        // The details screen is built from that exact intent, so it loads from whatever extras the
        // agenda put in.
        Activity info = Robolectric.buildActivity(EventInfoActivity.class, opened).setup().get();
        waitFor(() -> text(info, R.id.event_info_title).equals("Team lunch"));
        assertTrue(text(info, R.id.event_info_time), text(info, R.id.event_info_time).contains("10:00"));
        assertEquals("Location : Cafe", text(info, R.id.event_info_location));
        assertEquals("Description : Bring notes", text(info, R.id.event_info_description));
        // Names are joined in insertion order, with the owner's own row included.
        assertEquals("Attendees : Ann, Me", text(info, R.id.event_info_attendees));
        assertEquals("Your response : Maybe", text(info, R.id.event_info_response));
        assertEquals("Reminders : 10 minutes before", text(info, R.id.event_info_reminders));

        // Edit must hand over both the event id and the instance start and then close the details
        // screen, as the next asserts check.
        info.findViewById(R.id.actionbar_edit).performClick();
        Intent editor = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(EditCalendarEventActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(eventId, editor.getLongExtra("event_id", -1));
        assertEquals(start, editor.getLongExtra("beginTime", -1));
        assertTrue(info.isFinishing());
    }

    @Test
    public void theCalendarUriOpensARepeatingEventWhoseFirstInstanceCanBeDeletedAlone() throws Exception {
        // Sets the Android SystemClock to the real UTC time, the same base that
        // System.currentTimeMillis uses for the start computed next.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        // Registers the provider class under the "com.android.calendar" authority, so that
        // resolver calls on CalendarContract URIs in this test reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Next UTC midnight plus ten hours: if now is 19,000.4 days after the epoch, the division
        // floors to 19,000, one day is added, and 10 h is added to day 19,001. Whole UTC days keep
        // the day offsets from begins exact.
        long start = (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS + 1) * DateUtils.DAY_IN_MILLIS + 10 * 3600000L;
        // Three daily instances, at day offsets 0, 1 and 2 from start.
        long eventId = insertEvent("Stand-up", start, "FREQ=DAILY;COUNT=3");

        // Opened by a plain VIEW intent on the event's URI, unlike the first test's hand-off from
        // the agenda.
        Activity info = Robolectric.buildActivity(EventInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, eventId))).setup().get();
        waitFor(() -> text(info, R.id.event_info_title).equals("Stand-up"));
        assertTrue(text(info, R.id.event_info_repeat), text(info, R.id.event_info_repeat).length() > 0);

        // Deleting a repeating event asks which instances to remove. The dialog's list must offer
        // three choices, and the first, followed by the positive button, has to drop only the
        // first instance.
        info.findViewById(R.id.event_info_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) dialog.findViewById(R.id.dialog_listview);
        assertEquals(3, choices.getCount());
        choices.performItemClick(null, 0, 0);
        dialog.findViewById(R.id.positive_button).performClick();
        // Confirming the delete finishes the screen with RESULT_OK.
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(info).getResultCode());
        // Offset 0 gone while 1 and 2 remain proves that only the first occurrence was removed.
        waitFor(() -> begins(start).equals("1 2"));
    }

    @Test
    public void anEventHandedToTheScreenKeepsItsOwnFieldsThroughAParcel() {
        Event event = new Event();
        event.id = 7;
        event.location = "Busan";
        event.description = "Train at 9";
        event.hasAlarm = true;
        // Writing the whole intent to a Parcel and reading it back copies the extras as a delivery
        // between processes would, instead of handing over the same object.
        Parcel parcel = Parcel.obtain();
        EventInfoActivity.newLaunchIntent(RuntimeEnvironment.getApplication(), event).writeToParcel(parcel, 0);
        // Reading must start from the beginning of what was just written.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without Event's class loader the unparcelled extras could not rebuild the Event class.
        delivered.setExtrasClassLoader(Event.class.getClassLoader());
        Event received = (Event) delivered.getParcelableExtra(EventInfoActivity.EVENT_MODEL);
        assertEquals(7, received.id);
        assertEquals("Busan", received.location);
        assertEquals("Train at 9", received.description);
        assertTrue(received.hasAlarm);
    }

    /** The instances of the three days from the given time, as day offsets from it. */
    static String begins(long from) {
        // Instances are queried as CONTENT_URI/begin/end, here from the given time to three days
        // later.
        Uri uri = ContentUris.appendId(ContentUris.appendId(Instances.CONTENT_URI.buildUpon(), from), from + 3 * DateUtils.DAY_IN_MILLIS).build();
        StringBuilder sb = new StringBuilder();
        // Sorted by BEGIN so the offsets come out ascending; try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { Instances.BEGIN }, null, null, Instances.BEGIN)) {
            while (c.moveToNext()) {
                // Whole days from the given time, with any remainder dropped: instances at from +
                // 1 day and from + 2 days give "1 2 " before the trim, and no rows give an empty
                // string.
                sb.append((c.getLong(0) - from) / DateUtils.DAY_IN_MILLIS).append(' ');
            }
        }
        return sb.toString().trim();
    }
}
