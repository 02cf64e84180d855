package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import net.daum.android.solcalendar.model.AgendaModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventInfoTest {

    /** A calendar the user owns, holding a one-hour event at the given time. */
    static long insertEvent(String title, long start, String rrule) {
        Uri calendars = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me@example.com")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        long calendarId = insert(calendars, Calendars.ACCOUNT_NAME, "me@example.com", Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL, Calendars.CALENDAR_DISPLAY_NAME, "Work", Calendars.CALENDAR_ACCESS_LEVEL, 700,
                Calendars.OWNER_ACCOUNT, "me@example.com", Calendars.CALENDAR_COLOR, 0xff3366cc);
        return insert(Events.CONTENT_URI, Events.CALENDAR_ID, calendarId, Events.TITLE, title, Events.DTSTART, start,
                rrule == null ? Events.DTEND : Events.DURATION, rrule == null ? start + 3600000L : "P3600S",
                Events.RRULE, rrule, Events.EVENT_TIMEZONE, "UTC", Events.EVENT_LOCATION, "Cafe", Events.DESCRIPTION, "Bring notes",
                Events.HAS_ALARM, 1, Events.HAS_ATTENDEE_DATA, 1, Events.ORGANIZER, "me@example.com");
    }

    static long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        }
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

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
        long start = tomorrow.getTimeInMillis() / 60000 * 60000;
        long eventId = insertEvent("Team lunch", start, null);
        insert(Reminders.CONTENT_URI, Reminders.EVENT_ID, eventId, Reminders.MINUTES, 10, Reminders.METHOD, 1);
        insert(Attendees.CONTENT_URI, Attendees.EVENT_ID, eventId, Attendees.ATTENDEE_NAME, "Ann", Attendees.ATTENDEE_EMAIL,
                "ann@example.com", Attendees.ATTENDEE_RELATIONSHIP, 1, Attendees.ATTENDEE_STATUS, 1);
        insert(Attendees.CONTENT_URI, Attendees.EVENT_ID, eventId, Attendees.ATTENDEE_NAME, "Me", Attendees.ATTENDEE_EMAIL,
                "me@example.com", Attendees.ATTENDEE_RELATIONSHIP, 2, Attendees.ATTENDEE_STATUS, 4);

        CalendarController.getInstance(calendar).sendEvent(4, 3, start);
        waitFor(() -> calendar.findViewById(R.id.agenda_list) != null
                && ((ListView) calendar.findViewById(R.id.agenda_list)).getAdapter().getCount() > 2);
        ListView agenda = (ListView) calendar.findViewById(R.id.agenda_list);
        int row = 0;
        while (!(agenda.getAdapter().getItem(row) instanceof AgendaModel) || ((AgendaModel) agenda.getAdapter().getItem(row)).event == null
                || ((AgendaModel) agenda.getAdapter().getItem(row)).event.id != eventId) {
            row++;
        }
        agenda.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        Intent opened = Shadows.shadowOf(calendar).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), opened.getComponent().getClassName());

        Activity info = Robolectric.buildActivity(EventInfoActivity.class, opened).setup().get();
        waitFor(() -> text(info, R.id.event_info_title).equals("Team lunch"));
        assertTrue(text(info, R.id.event_info_time), text(info, R.id.event_info_time).contains("10:00"));
        assertEquals("Location : Cafe", text(info, R.id.event_info_location));
        assertEquals("Description : Bring notes", text(info, R.id.event_info_description));
        assertEquals("Attendees : Ann, Me", text(info, R.id.event_info_attendees));
        assertEquals("Your response : Maybe", text(info, R.id.event_info_response));
        assertEquals("Reminders : 10 minutes before", text(info, R.id.event_info_reminders));

        info.findViewById(R.id.actionbar_edit).performClick();
        Intent editor = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(EditCalendarEventActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(eventId, editor.getLongExtra("event_id", -1));
        assertEquals(start, editor.getLongExtra("beginTime", -1));
        assertTrue(info.isFinishing());
    }
}
