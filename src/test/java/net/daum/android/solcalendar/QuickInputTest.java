/*
 * Drives quick event entry from the main calendar. A long press on a month day cell or on a daily
 * hour cell opens QuickInputActivity, a title is typed, and the event is then saved, handed to the
 * full editor, or saved once despite a repeated done key. Saved events are read back from the
 * events provider through EventRows, and all-day starts are compared with the UTC midnight of the
 * local day that was pressed. The two static helpers have to run in order: the long press comes
 * first, then typeAndStart picks up the activity that the press started.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CalendarContract.Events;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.ICalendar;
import net.daum.android.solcalendar.view.daily.DailyMainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogTabHost.class)
public class QuickInputTest {

    /** Long-presses the last day cell of the month page (it may belong to the next month). */
    static long longPressLastDay(CalendarActivity main) {
        // The month page may still be loading, so the scan waits until it is shown.
        EventRows.waitFor(() -> EventRows.page(main).isShown());
        View last = null;
        // Day cells are long-clickable views tagged with a Long. The loop keeps overwriting, so
        // the last such cell in traversal order wins; if there is none, last stays null and the
        // long press below throws.
        for (View v : EventRows.descendants(EventRows.page(main), View.class)) {
            if (v.getTag() instanceof Long && v.isLongClickable()) {
                last = v;
            }
        }
        last.performLongClick();
        // The tag holds the cell's time in milliseconds and is returned so callers can work out
        // the pressed date.
        return (Long) last.getTag();
    }

    static QuickInputActivity typeAndStart(CalendarActivity main, String title) {
        QuickInputActivity quick = EventRows.startNext(main, QuickInputActivity.class);
        // The edit field is looked up from the root view of the quick input content and must be
        // shown before text is set.
        EventRows.waitFor(() -> quick.findViewById(R.id.quick_input_content).getRootView().findViewById(R.id.edit).isShown());
        ((EditText) quick.findViewById(R.id.edit)).setText(title);
        return quick;
    }

    @Test
    public void quickInputFromTheMonthSavesAnAllDayEventInTheDefaultCalendarAndMovesThere() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        // Two calendars are added, so the saved calendar_id can only equal work if the
        // default-calendar preference was used.
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        long work = EventRows.addCalendar("Work", "me@work.example", "LOCAL");
        PreferenceUtils.setDefaultCalendarId(main, work);
        long day = longPressLastDay(main);
        QuickInputActivity quick = typeAndStart(main, "Picnic");
        quick.findViewById(R.id.positive).performClick();
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, null, null, "_id").isEmpty());
        // The cell time becomes a local date and then that date's midnight in UTC, which is how
        // the all-day start is compared. For example, in UTC+9 a cell at 00:00 on day D is day D-1
        // at 15:00 UTC as an instant, but the local date D gives day D at 00:00 UTC.
        LocalDate date = Instant.ofEpochMilli(day).atZone(ZoneId.systemDefault()).toLocalDate();
        long utcMidnight = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // Exactly one row is expected, with the work calendar's id and allDay 1, all compared as
        // strings.
        assertEquals(Arrays.asList(Arrays.asList("Picnic", String.valueOf(work), "1", String.valueOf(utcMidnight))),
                EventRows.rows(Events.CONTENT_URI, null, null, "title", "calendar_id", "allDay", "dtstart"));

        ShadowActivity shadow = Shadows.shadowOf(quick);
        // The quick input's result code and intent are handed back to the calendar through its
        // shadow, so the calendar can react to the save.
        Shadows.shadowOf(main).receiveResult(quick.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // The calendar has to move to the month of the pressed day, which can be the next month
        // when the last cell belongs to it; the yyyyMM format compares only year and month.
        EventRows.waitFor(() -> DateFormat.format("yyyyMM", ((ICalendar) ((CalendarPager) main.findViewById(R.id.calendar))
                .getCurrentObject()).getDate()).equals(DateFormat.format("yyyyMM", day)));
        EventRows.waitFor(() -> EventRows.monthTitles(main).contains("Picnic"));
    }

    @Test
    public void theDoneKeyPressedTwiceSavesTheEventOnce() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        longPressLastDay(main);
        EditText edit = (EditText) typeAndStart(main, "Picnic").findViewById(R.id.edit);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits two seconds of wall time so that a duplicate save would have time to reach the
        // provider before rows are counted.
        long end = System.currentTimeMillis() + 2000;
        EventRows.waitFor(() -> System.currentTimeMillis() > end);
        // Two done actions must produce a single row.
        assertEquals(1, EventRows.rows(Events.CONTENT_URI, null, null, "title").size());
    }

    @Test
    public void detailOpensTheFullEditorWithWhatWasTyped() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        longPressLastDay(main);
        QuickInputActivity quick = typeAndStart(main, "Concert");
        quick.findViewById(R.id.detail).performClick();
        // The detail button starts the full editor from the quick input activity, not from the
        // calendar.
        EditCalendarEventActivity editor = EventRows.startNext(quick, EditCalendarEventActivity.class);
        EventRows.waitFor(() -> editor.findViewById(R.id.event_scroll_container).isShown());
        assertEquals("Concert", ((EditText) editor.findViewById(R.id.event_title)).getText().toString());
        // A month cell press gives an all-day event, and the editor keeps that flag along with the
        // typed title.
        assertTrue(((CheckBox) editor.findViewById(R.id.all_day)).isChecked());
        assertTrue(quick.isFinishing());
    }

    @Test
    public void quickInputFromTheDayPaneTakesTheHourAndTheAllDayFlag() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        CalendarController.getInstance(main).sendEvent(4, 2, System.currentTimeMillis());
        // Waits for the pager to switch to the daily view before looking for its hour cells.
        EventRows.waitFor(() -> ((CalendarPager) main.findViewById(R.id.calendar)).getCurrentObject() instanceof DailyMainView);
        DailyMainView day = (DailyMainView) ((CalendarPager) main.findViewById(R.id.calendar)).getCurrentObject();
        View fourteen = null;
        for (View v : EventRows.descendants(day, View.class)) {
            // Hour cells carry the hour as a tag; the null check keeps the first long-clickable
            // view tagged 14 rather than a later one.
            if ("14".equals(String.valueOf(v.getTag())) && v.isLongClickable() && fourteen == null) {
                fourteen = v;
            }
        }
        fourteen.performLongClick();
        QuickInputActivity quick = typeAndStart(main, "Call");
        ((CheckBox) quick.findViewById(R.id.check_allday)).setChecked(true);
        quick.findViewById(R.id.positive).performClick();
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, null, null, "_id").isEmpty());
        // LocalDate.now uses the system zone, the same zone the daily view was opened in.
        long utcMidnight = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        assertEquals(Arrays.asList(Arrays.asList("Call", "1", String.valueOf(utcMidnight))),
                EventRows.rows(Events.CONTENT_URI, null, null, "title", "allDay", "dtstart"));
    }
}
