/*
 * Checks reminders in the event editor. Up to five rows can be added from the reminder list, the
 * fifth through the custom picker, and saving the event writes one reminder row per entry to the
 * provider. A second test turns on an alert preference and expects a new event to start with one
 * default reminder. Dialogs are found with ShadowDialog.getLatestDialog, so each choice has to be
 * made before the next dialog opens.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.settings.PreferenceNotificationActivity;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.view.widget.NumberPickerLayout;
import net.daum.android.solcalendar.view.widget.ReminderPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogTabHost.class)
public class ReminderTest {

    /** Taps the list row at the position in the reminder list the new row opened. */
    static void choose(int position) {
        // The list comes from the most recent dialog, so this must follow the click that opened
        // it.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // The clicked view is made by the adapter for that position, so the item click carries a
        // real row view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs the work posted by the click, so the choice takes effect before the next step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void presetAndCustomRemindersAreSavedAsReminderRowsAtMostFive() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        EditCalendarEventActivity editor = EventRows.newEvent(main);
        ViewGroup rows = (ViewGroup) editor.findViewById(R.id.reminder_container);
        View add = editor.findViewById(R.id.reminder_add);
        assertEquals(0, rows.getChildCount());
        // The first four choices are expected to save as 30, 60, 120 and 1440 minutes; the fifth
        // opens the custom picker filled in below.
        for (int position : new int[] { 4, 5, 6, 7, 8 }) {
            EventRows.later();
            add.performClick();
            choose(position);
        }
        ReminderPicker custom = null;
        // The last ReminderPicker fragment found is taken as the custom picker opened by the fifth
        // choice.
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof ReminderPicker) {
                custom = (ReminderPicker) f;
            }
        }
        ((NumberPickerLayout) custom.getView().findViewById(R.id.day)).setValue(1);
        ((NumberPickerLayout) custom.getView().findViewById(R.id.hour)).setValue(9);
        ((NumberPickerLayout) custom.getView().findViewById(R.id.min)).setValue(0);
        // Both format pickers are set to 0, along with 1 day, 9 hours and 0 minutes above.
        for (int format : new int[] { R.id.format, R.id.format_kr }) {
            ((NumberPickerLayout) custom.getView().findViewById(format)).setValue(0);
        }
        custom.getView().findViewById(R.id.done).performClick();
        // With five rows the add button disappears, which is the limit of five.
        assertEquals(5, rows.getChildCount());
        assertEquals(View.GONE, add.getVisibility());

        ((EditText) editor.findViewById(R.id.event_title)).setText("Exam");
        editor.findViewById(R.id.actionbar_done).performClick();
        EventRows.waitFor(() -> EventRows.rows(Reminders.CONTENT_URI, null, null, "_id").size() == 5);
        // The custom reminder means one day before at 9:00, so its minutes depend on the event
        // start. A start at 10:00 is 25 hours after 9:00 the day before, which is 1500 minutes.
        long start = Long.parseLong(EventRows.rows(Events.CONTENT_URI, null, null, "dtstart").get(0).get(0));
        Calendar dayBefore = Calendar.getInstance();
        dayBefore.setTimeInMillis(start);
        dayBefore.add(Calendar.DATE, -1);
        dayBefore.set(Calendar.HOUR_OF_DAY, 9);
        dayBefore.set(Calendar.MINUTE, 0);
        List<String> minutes = new ArrayList<String>();
        for (List<String> r : EventRows.rows(Reminders.CONTENT_URI, null, null, "minutes", "method")) {
            minutes.add(r.get(0) + "/" + r.get(1));
        }
        // Every reminder row has method 1, and the rows are compared in the order EventRows
        // returns them.
        assertEquals(Arrays.asList("30/1", "60/1", "120/1", "1440/1", (start - dayBefore.getTimeInMillis()) / 60000 + "/1"), minutes);
    }

    @Test
    public void aNewEventStartsWithTheDefaultReminderOnceTheAlertSettingsTurnItOn() throws Exception {
        PreferenceNotificationActivity alerts = Robolectric.buildActivity(PreferenceNotificationActivity.class).setup().get();
        // Clicking this preference is what enables the default reminder; it has to happen before
        // the calendar and the editor open.
        alerts.findPreference(PreferenceUtils.Key.NOTIFICATION_AUTO_WAKEUP_ENABLED).performClick(alerts.getPreferenceScreen());
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        ViewGroup rows = (ViewGroup) EventRows.newEvent(main).findViewById(R.id.reminder_container);
        assertEquals(1, rows.getChildCount());
        // The default reminder is labelled as 15 minutes before.
        assertEquals("15 minutes before", ((Button) rows.getChildAt(0).findViewById(R.id.reminder_minutes)).getText().toString());
    }
}
