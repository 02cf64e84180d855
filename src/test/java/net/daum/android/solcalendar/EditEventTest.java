package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditEventTest {

    /** Picks the dialog list row whose item's toString starts with the given text. */
    static void pick(String prefix) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String text = item instanceof TimeZoneAdapter.TimeZoneRow ? ((TimeZoneAdapter.TimeZoneRow) item).olsonId
                    : item instanceof net.daum.android.solcalendar.model.CalendarModel
                            ? ((net.daum.android.solcalendar.model.CalendarModel) item).calendarDisplayName : String.valueOf(item);
            if (text.startsWith(prefix)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(list.getAdapter().getItem(i)).append(';');
        throw new AssertionError("no row " + prefix + " in " + sb);
    }

    static EditCalendarEventActivity openEditorFromMonth(CalendarActivity main) {
        main.findViewById(R.id.actionbar_add).performClick();
        EditCalendarEventActivity editor = EventRows.startNext(main, EditCalendarEventActivity.class);
        EventRows.waitFor(() -> editor.findViewById(R.id.event_scroll_container).isShown());
        return editor;
    }

    @Test
    public void theEditorSavesANewEventWithEveryField() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        EventRows.addCalendar("Work", "me@work.example", "LOCAL");
        EditCalendarEventActivity editor = openEditorFromMonth(main);
        ((EditText) editor.findViewById(R.id.event_title)).setText("Dentist");
        ((EditText) editor.findViewById(R.id.event_location)).setText("Main Street 1");
        ((EditText) editor.findViewById(R.id.event_description)).setText("bring card");
        editor.findViewById(R.id.calendar_info_button).performClick();
        pick("Work");
        EventRows.later();
        editor.findViewById(R.id.event_timezone).performClick();
        pick("Asia/Tokyo");
        editor.findViewById(R.id.actionbar_done).performClick();
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, null, null, "_id").isEmpty());

        assertEquals(Arrays.asList(Arrays.asList("Dentist", "Main Street 1", "bring card", "Asia/Tokyo", "0", "2")),
                EventRows.rows(Events.CONTENT_URI, null, null, "title", "eventLocation", "description", "eventTimezone", "allDay", "calendar_id"));
    }
}
