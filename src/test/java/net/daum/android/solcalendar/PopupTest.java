/*
 * Exercises the quick popup that a long press on a day-list row opens. It covers copy and move to
 * the next day through the modify fragment and the date picker, a plain delete, and the three
 * delete scopes of a repeating series. Each step checks the Events table through EventRows.rows
 * and, where needed, the month pane's titles. Pauses from EventRows.later keep consecutive clicks
 * far enough apart to be accepted.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import net.daum.android.solcalendar.view.widget.PopupViewModify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogTabHost.class)
public class PopupTest {
    /**
     * Milliseconds in 24 hours; the tests add it to a local start to reach the same time on the
     * following day.
     */
    static final long DAY = 86400000L;

    /** Copy (1) or move (2) from the quick popup, to the same time on the day after. */
    static void toNextDay(CalendarActivity main, String title, long start, int button) {
        // Popup button 1 or 2 picks copy or move; either opens the modify fragment that is waited
        // for below.
        EventRows.longPress(main, title, start).getChildAt(button).performClick();
        EventRows.waitFor(() -> modify(main) != null && modify(main).getView() != null);
        modify(main).getView().findViewById(R.id.start_date).performClick();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(start + DAY);
        // The fields come straight from java.util.Calendar, so the month is zero-based and the
        // hour runs from 0 to 23.
        EventRows.pickDateTime(main, next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH),
                next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));
        modify(main).getView().findViewById(R.id.positive).performClick();
    }

    /**
     * Idles the looper first so that a just-committed fragment is listed; returns the first
     * PopupViewModify, or null while none is attached.
     */
    static PopupViewModify modify(CalendarActivity main) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PopupViewModify) {
                return (PopupViewModify) f;
            }
        }
        return null;
    }

    @Test
    public void theQuickPopupCopiesMovesAndDeletesAnEvent() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        long calendar = EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        long start = RepeatTest.tenth(9);
        long id = EventRows.addEvent(calendar, "Gym", start, start + 3600000, null, null);

        toNextDay(main, "Gym", start, 1);
        EventRows.waitFor(() -> EventRows.rows(Events.CONTENT_URI, null, null, "_id").size() == 2);
        assertEquals(main.getString(R.string.quickbutton_copy_complete), ShadowToast.getTextOfLatestToast());
        // Copy leaves the original row and adds one a day later with the same one-hour length,
        // listed in _id order.
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(start), String.valueOf(start + 3600000)),
                Arrays.asList(String.valueOf(start + DAY), String.valueOf(start + DAY + 3600000))),
                EventRows.rows(Events.CONTENT_URI, null, null, "dtstart", "dtend"));

        EventRows.later();
        toNextDay(main, "Gym", start, 2);
        EventRows.waitFor(() -> EventRows.rows(Events.CONTENT_URI, "dtstart=?", new String[] { String.valueOf(start) }, "_id").isEmpty());
        // Move rewrites the original row in place: id keeps its id but now starts a day later,
        // next to the copy, id + 1.
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(id), String.valueOf(start + DAY)), Arrays.asList(String.valueOf(id + 1),
                String.valueOf(start + DAY))), EventRows.rows(Events.CONTENT_URI, null, null, "_id", "dtstart"));

        EventRows.later();
        EventRows.waitFor(() -> Collections.frequency(EventRows.monthTitles(main), "Gym") == 2);
        // Child 3 is the delete button; for a single event its confirmation is accepted directly,
        // and one row must remain.
        EventRows.longPress(main, "Gym", start + DAY).getChildAt(3).performClick();
        EventRows.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        EventRows.waitFor(() -> EventRows.rows(Events.CONTENT_URI, null, null, "_id").size() == 1);
    }

    /** Deletes the series instance of day 10 + days from the quick popup with the given choice. */
    static void delete(CalendarActivity main, int days, int choice) {
        EventRows.later();
        // The series starts at 9:00 on the tenth, so the days offset selects one instance by its
        // local start.
        EventRows.longPress(main, "Standup", RepeatTest.tenth(9) + days * DAY).getChildAt(3).performClick();
        EventRows.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview) != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        ListView list = (ListView) ask.findViewById(R.id.dialog_listview);
        // Choices 0, 1 and 2 are only this, this and following, and all, as the next test's
        // outcomes show.
        list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
        ask.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void deletingARepeatingEventTakesOnlyThisFollowingOrAll() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        RepeatTest.series(main);
        // Only this on day 12 leaves a cancelled exception row: its originalInstanceTime is that
        // instance's start, and eventStatus 2 is CalendarContract's cancelled status.
        delete(main, 2, 0);
        EventRows.waitFor(() -> Collections.frequency(EventRows.monthTitles(main), "Standup") == 4);
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(RepeatTest.tenth(9) + 2 * DAY), "2")),
                EventRows.rows(Events.CONTENT_URI, "original_id IS NOT NULL", null, "originalInstanceTime", "eventStatus"));
        // This and following from day 13 leaves two shown instances.
        delete(main, 3, 1);
        EventRows.waitFor(() -> Collections.frequency(EventRows.monthTitles(main), "Standup") == 2);
        // All, chosen from day 11, removes every event row and the month pane's last Standup.
        delete(main, 1, 2);
        EventRows.waitFor(() -> EventRows.rows(Events.CONTENT_URI, null, null, "_id").isEmpty()
                && !EventRows.monthTitles(main).contains("Standup"));
    }
}
