/*
 * Drives EditCalendarEventActivity opened from the running CalendarActivity. The tests fill every
 * field of a new event, edit an existing one from the month view's long-press popup, and leave the
 * editor without saving. Choices made in list dialogs go through pick, and each test reads the
 * provider's Events rows to see what was stored.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.CalendarContract.Events;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.daum.android.solcalendar.view.widget.PopupView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogTabHost.class)
public class EditEventTest {

    /** Picks the dialog list row whose item's toString starts with the given text. */
    static void pick(String prefix) {
        // Only the latest dialog shown is searched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Row text depends on item type: a time zone row gives its Olson id, a calendar its
            // display name, anything else toString, so "Asia/Tokyo" or "Work" match as prefixes.
            String text = item instanceof TimeZoneAdapter.TimeZoneRow ? ((TimeZoneAdapter.TimeZoneRow) item).olsonId
                    : item instanceof net.daum.android.solcalendar.model.CalendarModel
                            ? ((net.daum.android.solcalendar.model.CalendarModel) item).calendarDisplayName : String.valueOf(item);
            if (text.startsWith(prefix)) {
                // The click passes a fresh row view from the adapter, with position and id both i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // When nothing matches, the failure lists every item's toString separated by ";" to show
        // what the dialog offered.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(list.getAdapter().getItem(i)).append(';');
        throw new AssertionError("no row " + prefix + " in " + sb);
    }

    @Test
    public void theEditorSavesANewEventWithEveryField() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        // Two calendars give the calendar picker a choice; Work, added second, is expected in
        // calendar_id as "2".
        EventRows.addCalendar("Work", "me@work.example", "LOCAL");
        EditCalendarEventActivity editor = EventRows.newEvent(main);
        ((EditText) editor.findViewById(R.id.event_title)).setText("Dentist");
        ((EditText) editor.findViewById(R.id.event_location)).setText("Main Street 1");
        ((EditText) editor.findViewById(R.id.event_description)).setText("bring card");
        editor.findViewById(R.id.calendar_info_button).performClick();
        pick("Work");
        EventRows.later();
        editor.findViewById(R.id.event_timezone).performClick();
        pick("Asia/Tokyo");
        EventRows.later();
        editor.findViewById(R.id.from_date).performClick();
        // The picker's month counts from zero: 2 is March, matching ZonedDateTime month 3 below.
        EventRows.pickDateTime(editor, 2030, 2, 14, 9, 30);
        EventRows.later();
        editor.findViewById(R.id.to_time).performClick();
        EventRows.pickDateTime(editor, 2030, 2, 14, 11, 0);
        editor.findViewById(R.id.actionbar_done).performClick();
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, null, null, "_id").isEmpty());

        // The start is built in Asia/Tokyo because that zone was chosen before the times were set;
        // 9:30 to 11:00 is 90 minutes, so dtend is start + 5,400,000 ms.
        long start = java.time.ZonedDateTime.of(2030, 3, 14, 9, 30, 0, 0, java.time.ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli();
        assertEquals(Arrays.asList(Arrays.asList("Dentist", "Main Street 1", "bring card", "Asia/Tokyo", "0", "2",
                String.valueOf(start), String.valueOf(start + 90 * 60000))),
                EventRows.rows(Events.CONTENT_URI, null, null, "title", "eventLocation", "description", "eventTimezone", "allDay",
                        "calendar_id", "dtstart", "dtend"));
    }

    @Test
    public void editingAnEventFromTheQuickPopupChangesIt() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        long calendar = EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        long start = EventRows.today(0, 10, 0);
        long id = EventRows.addEvent(calendar, "Lunch", start, start + 3600000, null, null);
        // The month view must show the event before it can be long-pressed.
        EventRows.waitFor(() -> EventRows.monthTitles(main).contains("Lunch"));
        PopupView popup = EventRows.longPress(main, "Lunch", start);
        // The popup's first child opens the editor, which is then taken as the next started
        // activity.
        popup.getChildAt(0).performClick();
        EditCalendarEventActivity editor = EventRows.startNext(main, EditCalendarEventActivity.class);
        // Waiting for the loaded title ensures the new values overwrite the stored ones and are
        // not replaced by a late load.
        EventRows.waitFor(() -> "Lunch".equals(((EditText) editor.findViewById(R.id.event_title)).getText().toString()));
        ((EditText) editor.findViewById(R.id.event_title)).setText("Team lunch");
        ((CheckBox) editor.findViewById(R.id.all_day)).setChecked(true);
        editor.findViewById(R.id.actionbar_done).performClick();
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, "title=?", new String[] { "Team lunch" }, "_id").isEmpty());

        // With all day on, the same id must run from today's UTC midnight to the next, 86,400,000
        // ms later.
        long day = java.time.LocalDate.now().atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(id), "1", String.valueOf(day), String.valueOf(day + 86400000))),
                EventRows.rows(Events.CONTENT_URI, null, null, "_id", "allDay", "dtstart", "dtend"));
    }

    @Test
    public void backWithoutATitleCreatesNothingAndWithATitleAsksToSave() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        EditCalendarEventActivity editor = EventRows.newEvent(main);
        // With an empty title, back shows the "not created" toast and finishes without asking.
        editor.onBackPressed();
        assertEquals(editor.getString(R.string.empty_event_not_created), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        EventRows.later();
        EditCalendarEventActivity second = EventRows.newEvent(main);
        ((EditText) second.findViewById(R.id.event_title)).setText("Call mum");
        // With a title, back asks whether to add the event; confirming stores it under that title.
        second.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(second.getString(R.string.do_you_want_to_add_a_new_event),
                ((TextView) prompt.findViewById(R.id.dialog_text)).getText().toString());
        prompt.findViewById(R.id.positive_button).performClick();
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, null, null, "_id").isEmpty());
        assertEquals(Arrays.asList(Arrays.asList("Call mum")), EventRows.rows(Events.CONTENT_URI, null, null, "title"));
    }
}
