package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogTabHost.class)
public class ComponentActivityTest {

    @Before
    public void provider() {
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis());
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen once the page's editor has loaded the calendars. */
    static ComponentActivity editor(Intent intent) {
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
        EventRows.pickDateTime(screen, 2031, 4, 2, 17, 0);
        EventRows.later();
        screen.findViewById(R.id.to_time).performClick();
        EventRows.pickDateTime(screen, 2031, 4, 2, 18, 30);
        screen.findViewById(R.id.actionbar_done).performClick();
        EventRows.waitFor(screen::isFinishing);

        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        long id = shadow.getResultIntent().getLongExtra("component_id", -1);
        long start = ZonedDateTime.of(2031, 5, 2, 17, 0, 0, 0, ZoneId.of(TimeZone.getDefault().getID())).toInstant().toEpochMilli();
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(id), String.valueOf(calendar), "Piano lesson",
                String.valueOf(start), String.valueOf(start + 90 * 60000))),
                EventRows.rows(Events.CONTENT_URI, null, null, "_id", "calendar_id", "title", "dtstart", "dtend"));
    }

    @Test
    public void anEventIsViewedAndEditedFromItsId() {
        long calendar = EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        long start = EventRows.today(1, 9, 0);
        long id = EventRows.addEvent(calendar, "Dentist", start, start + 3600000, null, null);

        Activity view = Robolectric.buildActivity(ComponentActivity.class,
                ComponentActivity.createViewIntent(EventRows.app(), id, start, start + 3600000)).setup().get();
        EventRows.waitFor(() -> view.findViewById(R.id.event_info_title) != null
                && "Dentist".equals(text(view, R.id.event_info_title)));

        ComponentActivity edit = editor(ComponentActivity.createIntentForAction(EventRows.app(), Intent.ACTION_EDIT, id,
                start, start + 3600000));
        EventRows.waitFor(() -> "Dentist".equals(text(edit, R.id.event_title)));
        ((EditText) edit.findViewById(R.id.event_title)).setText("Dentist at noon");
        edit.findViewById(R.id.actionbar_done).performClick();
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, "title=?", new String[] { "Dentist at noon" }, "_id").isEmpty());
        assertTrue(edit.isFinishing());
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(id), String.valueOf(start))),
                EventRows.rows(Events.CONTENT_URI, null, null, "_id", "dtstart"));
    }
}
