/*
 * Runs the flow that moves a local calendar's events into a synced account calendar. Events with
 * reminders are saved into a local calendar, EncourageSyncActivity is answered yes, and
 * EncourageSyncMoveActivity is built from the intent it starts. A target is then chosen and the
 * move run. The test reads the provider's events and reminders, feeds the move's result back to
 * the asking screen and checks the preference left behind.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.util.Arrays;
import java.util.List;

import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.model.EventModel;
import net.daum.android.solcalendar.model.EventModelHelper;
import net.daum.android.solcalendar.model.ReminderModel;
import net.daum.android.solcalendar.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EncourageSyncTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Saves a one-hour event in the default time zone with one alert reminder of the given
     * minutes, then blocks until exactly one event with that title exists.
     */
    private void saveWithReminder(long calendarId, String title, long start, int minutes) {
        EventModel model = new EventModel();
        model.calendarModel.id = calendarId;
        model.title = title;
        model.eventTimeZone = java.util.TimeZone.getDefault().getID();
        model.dTstart = start;
        model.dTend = start + 3600000L;
        model.reminders.add(new ReminderModel(minutes, Reminders.METHOD_ALERT));
        new EventModelHelper(app, null).saveEvent(model, null, 0, true, 0);
        TestCalendar.waitUntil(() -> EventRows.rows(Events.CONTENT_URI, "title=?", new String[] { title }, "_id").size() == 1);
    }

    @Test
    public void movingALocalCalendarPutsItsEventsWithRemindersIntoThePickedSyncedCalendar() {
        // Registers the provider, then adds a syncable com.google account with two calendars,
        // giving the move screen its targets.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Account google = new Account("me@gmail.example", "com.google");
        Shadows.shadowOf(AccountManager.get(app)).addAccount(google);
        ContentResolver.setIsSyncable(google, CalendarContract.AUTHORITY, 1);
        EventRows.addCalendar("Family", "me@gmail.example", "com.google");
        long work = EventRows.addCalendar("Work", "me@gmail.example", "com.google");
        // Diary is the local source calendar the move must empty.
        long diary = TestCalendar.localCalendar(app, "Diary", 0xFF33AA33);
        saveWithReminder(diary, "Dentist", 1900000000000L, 30);
        saveWithReminder(diary, "Haircut", 1900100000000L, 10);

        Intent start = new Intent(app, EncourageSyncActivity.class).putExtra("calendar_id", diary).putExtra("calendar_name", "Diary");
        ActivityController<EncourageSyncActivity> asking = Robolectric.buildActivity(EncourageSyncActivity.class, start).setup();
        EncourageSyncActivity ask = asking.get();
        ask.findViewById(R.id.yes_layout).performClick();
        // Yes starts the move screen for result; its intent builds the move screen and is later
        // handed back with the result.
        ShadowActivity.IntentForResult toMove = Shadows.shadowOf(ask).getNextStartedActivityForResult();
        EncourageSyncMoveActivity move = Robolectric.buildActivity(EncourageSyncMoveActivity.class, toMove.intent).setup().get();
        LinearLayout list = (LinearLayout) move.findViewById(R.id.calendar_list);
        TestCalendar.waitUntil(() -> list.getChildCount() > 0);

        // The synced account's header, then its calendars; the local calendar is no target.
        List<TextView> texts = TestCalendar.findAll(list, TextView.class);
        assertEquals(Arrays.asList("me@gmail.example", "Family", "Work"), Arrays.asList(texts.get(0).getText().toString(),
                texts.get(1).getText().toString(), texts.get(2).getText().toString()));
        assertEquals(3, texts.size());
        // A calendar row is the parent of its name, and its tag is the CalendarModel whose id must
        // be Work's.
        View workRow = (View) texts.get(2).getParent();
        assertEquals(work, ((CalendarModel) workRow.getTag()).id);
        workRow.performClick();
        assertTrue(workRow.findViewById(R.id.check).isSelected());
        assertEquals("Work", ((TextView) move.findViewById(R.id.to_calendar_name)).getText().toString());
        move.findViewById(R.id.start).performClick();
        TestCalendar.waitUntil(move::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(move).getResultCode());

        List<List<String>> moved = EventRows.rows(Events.CONTENT_URI, null, null, "title", "calendar_id", "organizer", "_id");
        // Each moved event takes the Work calendar and the account name as organizer; its new _id
        // is kept for the reminder check.
        assertEquals(Arrays.asList("Dentist", String.valueOf(work), "me@gmail.example"), moved.get(0).subList(0, 3));
        assertEquals(Arrays.asList("Haircut", String.valueOf(work), "me@gmail.example"), moved.get(1).subList(0, 3));
        assertEquals(2, moved.size());
        // Reminders follow their events: 30 minutes for Dentist and 10 for Haircut, keyed by the
        // moved events' ids.
        assertEquals(Arrays.asList(Arrays.asList(moved.get(0).get(3), "30"), Arrays.asList(moved.get(1).get(3), "10")),
                EventRows.rows(Reminders.CONTENT_URI, null, null, "event_id", "minutes"));
        assertTrue(EventRows.rows(Events.CONTENT_URI, "calendar_id=?", new String[] { String.valueOf(diary) }, "_id").isEmpty());

        // The moved calendar closes the question too; it is asked again unless "never again" was ticked.
        Shadows.shadowOf(ask).receiveResult(toMove.intent, Activity.RESULT_OK, null);
        assertTrue(ask.isFinishing());
        asking.destroy();
        // After the asking screen is destroyed, the encourage_sync preference must read true.
        assertTrue(app.getSharedPreferences(PreferenceUtils.SHARED_PREFS_NAME, 0).getBoolean("encourage_sync", false));
    }
}
