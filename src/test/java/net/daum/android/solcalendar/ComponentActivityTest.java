/*
 * Exercises ComponentActivity end to end against a real CalendarProvider registered before each
 * test. It covers inserting and editing events, cancelling, returning a view destination, and
 * adding, viewing and editing a task. Activities are built from the class's own intent factories
 * and driven through their views. Each test then checks the result code and component_id extra the
 * screen finishes with, and the rows the provider holds. The static editor and text helpers serve
 * all tests; waits go through EventRows.waitFor because screens fill in after loading.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import net.daum.android.solcalendar.task.TaskAlert;
import net.daum.android.solcalendar.task.TaskAlertDao;
import net.daum.android.solcalendar.task.TasksContract.Tasks;
import net.daum.android.solcalendar.view.widget.DateTimePicker;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogTabHost.class)
public class ComponentActivityTest {

    @Before
    public void provider() {
        // Sets the emulated SystemClock to real UTC wall time, so screens that read it agree with
        // the dates the tests build from the current day.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        // The provider is registered under "com.android.calendar" before any activity is built, so
        // the screens' queries and inserts reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    /**
     * Reads a TextView's text by id; the cast fails if the id names another view type.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen once the page's editor has loaded the calendars. */
    static ComponentActivity editor(Intent intent) {
        // setup() drives create, start and resume; the test then waits until the event scroll
        // container exists and is shown before treating the editor as ready.
        ComponentActivity screen = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        EventRows.waitFor(() -> screen.findViewById(R.id.event_scroll_container) != null
                && screen.findViewById(R.id.event_scroll_container).isShown());
        return screen;
    }

    @Test
    public void anEventAddedOnTheEventPageIsSavedAndItsIdReturned() {
        long calendar = EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        ComponentActivity screen = editor(ComponentActivity.createInsertIntent(EventRows.app()));
        ((EditText) screen.findViewById(R.id.event_title)).setText("Piano lesson");
        screen.findViewById(R.id.from_date).performClick();
        // The picker's month counts from zero: 4 here is May, which is why the expected start
        // below uses ZonedDateTime month 5.
        EventRows.pickDateTime(screen, 2031, 4, 2, 17, 0);
        EventRows.later();
        screen.findViewById(R.id.to_time).performClick();
        EventRows.pickDateTime(screen, 2031, 4, 2, 18, 30);
        // Saving finishes the screen asynchronously, so the result is read only after isFinishing
        // turns true.
        screen.findViewById(R.id.actionbar_done).performClick();
        EventRows.waitFor(screen::isFinishing);

        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        long id = shadow.getResultIntent().getLongExtra("component_id", -1);
        // The start is built in the default time zone because the times were picked as local
        // times; 17:00 to 18:30 is 90 minutes, so dtend is start + 90 × 60000 = start + 5,400,000
        // ms.
        long start = ZonedDateTime.of(2031, 5, 2, 17, 0, 0, 0, ZoneId.of(TimeZone.getDefault().getID())).toInstant().toEpochMilli();
        // Exactly one row must exist, carrying the id returned in component_id and the calendar
        // just added.
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(id), String.valueOf(calendar), "Piano lesson",
                String.valueOf(start), String.valueOf(start + 90 * 60000))),
                EventRows.rows(Events.CONTENT_URI, null, null, "_id", "calendar_id", "title", "dtstart", "dtend"));
    }

    @Test
    public void anEventIsViewedAndEditedFromItsId() {
        long calendar = EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        long start = EventRows.today(1, 9, 0);
        long id = EventRows.addEvent(calendar, "Dentist", start, start + 3600000, null, null);

        // The view intent carries the event id with its begin and end; the wait ends once the info
        // title shows the stored title.
        Activity view = Robolectric.buildActivity(ComponentActivity.class,
                ComponentActivity.createViewIntent(EventRows.app(), id, start, start + 3600000)).setup().get();
        EventRows.waitFor(() -> view.findViewById(R.id.event_info_title) != null
                && "Dentist".equals(text(view, R.id.event_info_title)));

        // ACTION_EDIT reuses the same id and times; waiting for the title field to hold "Dentist"
        // ensures the stored values loaded before the new title is typed.
        ComponentActivity edit = editor(ComponentActivity.createIntentForAction(EventRows.app(), Intent.ACTION_EDIT, id,
                start, start + 3600000));
        EventRows.waitFor(() -> "Dentist".equals(text(edit, R.id.event_title)));
        ((EditText) edit.findViewById(R.id.event_title)).setText("Dentist at noon");
        edit.findViewById(R.id.actionbar_done).performClick();
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, "title=?", new String[] { "Dentist at noon" }, "_id").isEmpty());
        assertTrue(edit.isFinishing());
        // Still one row with the original id and start, so the edit updated the event in place
        // instead of inserting a copy.
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(id), String.valueOf(start))),
                EventRows.rows(Events.CONTENT_URI, null, null, "_id", "dtstart"));
    }

    @Test
    public void closingWithoutSavingReturnsNoEventAndADestinationMovesTheCalendar() {
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        ComponentActivity add = editor(ComponentActivity.createInsertIntent(EventRows.app()));
        ((EditText) add.findViewById(R.id.event_title)).setText("Maybe later");
        add.getActionBarController().getActionBarView().findViewById(R.id.actionbar_cancel).performClick();
        assertTrue(add.isFinishing());
        // Cancelling leaves RESULT_CANCELED, and the last assertion shows no event row was
        // written.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(add).getResultCode());

        long start = EventRows.today(3, 9, 0);
        // Id 42 names no stored event; the screen only has to open and return the destination it
        // was given.
        Intent intent = ComponentActivity.createViewIntent(EventRows.app(), 42, start, start + 3600000);
        ComponentActivity.setDestination(intent, 3);
        ComponentActivity view = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        EventRows.waitFor(() -> view.findViewById(R.id.event_info_title) != null);
        view.getActionBarController().getActionBarView().findViewById(R.id.actionbar_up).performClick();
        assertTrue(view.isFinishing());
        // Pressing up on a screen given destination 3 finishes with result code 2 and hands the 3
        // back as moveViewType.
        assertEquals(2, Shadows.shadowOf(view).getResultCode());
        assertEquals(3, Shadows.shadowOf(view).getResultIntent().getIntExtra("moveViewType", -1));
        assertEquals(Arrays.asList(), EventRows.rows(Events.CONTENT_URI, null, null, "_id"));
    }

    @Test
    public void aTaskAddedOnTheTaskPageIsInTheTaskProviderAndShownByItsId() {
        // Built from createExclusiveIntent with true, the screen shows the task fields the test
        // fills in next.
        ComponentActivity add = Robolectric.buildActivity(ComponentActivity.class,
                ComponentActivity.createExclusiveIntent(EventRows.app(), true)).setup().get();
        EventRows.waitFor(() -> add.findViewById(R.id.task_title) != null);
        ((EditText) add.findViewById(R.id.task_title)).setText("Renew passport");
        ((EditText) add.findViewById(R.id.task_notes)).setText("photos first");
        add.findViewById(R.id.task_due).performClick();
        // Idling the main looper lets the due-date click show its picker fragment, which is then
        // found among the fragment manager's fragments.
        ShadowLooper.idleMainLooper();
        for (Fragment f : add.getSupportFragmentManager().getFragments()) {
            if (f instanceof DateTimePicker) {
                ((DateTimePicker) f).datePickerView.year = 2031;
                ((DateTimePicker) f).datePickerView.month = 5;
                ((DateTimePicker) f).datePickerView.date = 30;
                f.getView().findViewById(R.id.done).performClick();
            }
        }
        add.findViewById(R.id.actionbar_done).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());
        long id = Shadows.shadowOf(add).getResultIntent().getLongExtra("component_id", -1);
        // The due day is expected at UTC midnight, not at local midnight.
        long due = ZonedDateTime.of(2031, 6, 30, 0, 0, 0, 0, ZoneId.of("UTC")).toInstant().toEpochMilli();
        // A task never marked done is expected with Long.MAX_VALUE in its completed column.
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(id), "Renew passport", "photos first", String.valueOf(due),
                String.valueOf(Long.MAX_VALUE))), EventRows.rows(Tasks.CONTENT_URI, null, null, "_id", "title", "notes", "due", "completed"));

        ComponentActivity view = Robolectric.buildActivity(ComponentActivity.class,
                ComponentActivity.createComponentIntent(EventRows.app(), Intent.ACTION_VIEW, id)).setup().get();
        EventRows.waitFor(() -> view.findViewById(R.id.task_title) != null);
        assertEquals("Renew passport", text(view, R.id.task_title));
        assertEquals("photos first", text(view, R.id.task_notes));
        // Only the day number 30 is checked within the formatted due text.
        assertTrue(text(view, R.id.task_due), text(view, R.id.task_due).contains("30"));
        assertTrue(!((CheckBox) view.findViewById(R.id.task_completed)).isChecked());

        // An edit on the page rebuilds the task's reminders: one day before the due day.
        ((EditText) view.findViewById(R.id.task_notes)).setText("photos first\n[reminders:1440]");
        view.findViewById(R.id.actionbar_done).performClick();
        TaskAlert[] alerts = TaskAlertDao.getAlerts(id);
        assertEquals(1, alerts.length);
        // 1440 minutes is 24 hours, so the single alert is due − 24 × 3,600,000 = due − 86,400,000
        // ms.
        assertEquals(due - 24 * 3600000L, alerts[0].getAlarmTime());
    }
}
