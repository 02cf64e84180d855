/*
 * Checks the calendar-list pane: two local calendars each get one event in the same hour, the menu
 * opens the list, and its first rows must be the local account's title and then both calendars,
 * checked. Clicking the Work row unchecks it, and after switching back to the month view the shown
 * month's bars list Gym but not Budget, so unchecking a calendar takes its events off the month.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.actionbar.ActionBarMenuView;
import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.EventCalendarView;
import net.daum.android.solcalendar.view.MonthBars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarListPaneTest {

    @Test
    public void theListShowsCalendarsByAccountAndAHiddenCalendarsEventsLeaveTheMonth() throws Exception {
        CalendarActivity activity = (CalendarActivity) StartCalendar.launch().get();
        long work = TestCalendar.localCalendar(activity, "Work", 0xef6c00);
        long home = TestCalendar.localCalendar(activity, "Home", 0x2e7d32);
        Calendar day = DayPaneTest.at(0, 11);
        TestCalendar.saveEvent(activity, work, "Budget", null, day.getTimeInMillis(), day.getTimeInMillis() + 3600000, false);
        TestCalendar.saveEvent(activity, home, "Gym", null, day.getTimeInMillis(), day.getTimeInMillis() + 3600000, false);

        ActionBarMenuView menu = (ActionBarMenuView) activity.getActionBarController().getActionBarMenuView();
        menu.performMenuClick(ActionBarMenuView.MENU_CATEGORY_VIEW);
        TestCalendar.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof CalendarFragment);
        // The list is the first ListView found under the main pane.
        ListView list = TestCalendar.findAll(activity.findViewById(R.id.main_pane), ListView.class).get(0);
        // Three rows are needed: the account title and its two calendars.
        TestCalendar.waitUntil(() -> list.getChildCount() >= 3);
        // The account's title row, then its calendars, checked.
        assertEquals(AccountInfo.getLocalAccount().name, ((TextView) list.getChildAt(0)).getText().toString());
        // Home is listed before Work although it was added second.
        assertEquals("Home", ((CheckBox) list.getChildAt(1)).getText().toString());
        assertEquals("Work", ((CheckBox) list.getChildAt(2)).getText().toString());
        assertTrue(((CheckBox) list.getChildAt(2)).isChecked());

        // Position 2 is the Work row; the row view itself is passed along with position and id.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The check clears after the click is handled, so the test waits for it.
        TestCalendar.waitUntil(() -> !((CheckBox) list.getChildAt(2)).isChecked());

        menu.performMenuClick(ActionBarMenuView.MENU_MONTH_VIEW);
        // Waiting until Gym is shown proves the month's events have loaded, so Budget's absence
        // below is not just an unloaded month. The second supplier builds the failure message from
        // the main pane and the titles shown.
        TestCalendar.waitUntil(() -> activity.findViewById(R.id.calendar) != null
                && ((CalendarPager) activity.findViewById(R.id.calendar)).getCurrentObject() instanceof EventCalendarView
                && MonthBars.titles((EventCalendarView) ((CalendarPager) activity.findViewById(R.id.calendar)).getCurrentObject()).contains("Gym"),
                () -> activity.getSupportFragmentManager().findFragmentById(R.id.main_pane) + " " + (activity.findViewById(R.id.calendar) == null ? ""
                        : MonthBars.titles((EventCalendarView) ((CalendarPager) activity.findViewById(R.id.calendar)).getCurrentObject())));
        assertFalse(MonthBars.titles((EventCalendarView) ((CalendarPager) activity.findViewById(R.id.calendar)).getCurrentObject()).contains("Budget"));
    }
}
