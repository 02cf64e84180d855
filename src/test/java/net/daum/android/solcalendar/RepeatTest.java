/*
 * Checks repeating events in the editor and in the month view. The repeat picker writes daily,
 * weekly, monthly and yearly rules, and a lunar yearly repeat is saved as an explicit list of
 * dates. Editing one instance of a series asks for a scope, then changes that instance, the
 * following ones, or the whole series. Events sit on day 10 of the current month so that rules and
 * instance counts are predictable. The helpers run in order: open the editor, answer the picker or
 * scope dialog, then call saved, which commits and reads the row back by title.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.daum.android.solcalendar.view.widget.RecurrencyPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogTabHost.class)
public class RepeatTest {

    /** Day 10 of this month at the hour, local time. */
    static long tenth(int hour) {
        // Only the day of month and the time fields are reset, so month and year stay current;
        // hour 9 gives day 10 of this month at 09:00:00.000 local time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 10);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** New event on day 10 with the repeat the picker's tab gives; the picker view is prepared by the caller. */
    static RecurrencyPicker openRepeatPicker(EditCalendarEventActivity editor, int tab) {
        View spinner = editor.findViewById(R.id.repetition_spinner);
        // A touch-up on the spinner opens the picker, and idling the looper lets the fragment
        // appear before it is looked for.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        RecurrencyPicker picker = null;
        // The last RecurrencyPicker fragment found is used.
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecurrencyPicker) {
                picker = (RecurrencyPicker) f;
            }
        }
        ((TabHost) picker.getView().findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        return picker;
    }

    static List<String> saved(EditCalendarEventActivity editor, String title, String... columns) {
        ((EditText) editor.findViewById(R.id.event_title)).setText(title);
        editor.findViewById(R.id.actionbar_done).performClick();
        // Waits for a row with this title and then reads the requested columns of the first match,
        // so each title must be unique within a test.
        EventRows.waitFor(() -> !EventRows.rows(Events.CONTENT_URI, "title=?", new String[] { title }, "_id").isEmpty());
        return EventRows.rows(Events.CONTENT_URI, "title=?", new String[] { title }, columns).get(0);
    }

    @Test
    public void aDailyRepeatIsSavedAsItsRuleAndShowsItsInstancesInTheMonth() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        EventRows.openDay(main, tenth(0));
        EditCalendarEventActivity editor = EventRows.newEvent(main);
        RecurrencyPicker picker = openRepeatPicker(editor, 0);
        picker.getView().findViewById(R.id.condition_count).performClick();
        ((EditText) picker.getView().findViewById(R.id.edit_condition_count)).setText("3");
        picker.getView().findViewById(R.id.done).performClick();
        // The picker's summary text is checked before saving.
        assertEquals("Repeats 1 daily, 3 times", ((EditText) editor.findViewById(R.id.repetition_spinner)).getText().toString());

        // WKST=SU appears in every rule checked here.
        assertEquals(Arrays.asList("FREQ=DAILY;COUNT=3;WKST=SU"), saved(editor, "Stretch", "rrule"));
        // Three daily occurrences from day 10 all fall in the same month page.
        EventRows.waitFor(() -> Collections.frequency(EventRows.monthTitles(main), "Stretch") == 3);
    }

    @Test
    public void theWeeklyMonthlyAndYearlyPickerViewsWriteTheirRules() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        EventRows.openDay(main, tenth(0));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // array; a Wednesday tenth gives 4 and then WE.
        String day = new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" }[tenthWeekday() - 1];
        String[] expected = { "FREQ=WEEKLY;WKST=SU;BYDAY=" + day, "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=10", "FREQ=YEARLY;WKST=SU" };
        // Each tab gets a new event and its own title, R1 to R3, so saved reads back the right
        // row.
        for (int tab = 1; tab <= 3; tab++) {
            EventRows.later();
            EditCalendarEventActivity editor = EventRows.newEvent(main);
            RecurrencyPicker picker = openRepeatPicker(editor, tab);
            if (tab == 2) {
                // The monthly view is switched to repeat on the day of the month, which gives
                // BYMONTHDAY=10.
                picker.getView().findViewById(R.id.monthly_condition_day).performClick();
            }
            picker.getView().findViewById(R.id.done).performClick();
            assertEquals(expected[tab - 1], saved(editor, "R" + tab, "rrule").get(0));
        }
    }

    static int tenthWeekday() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tenth(0));
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * This test runs under the ko-rKR qualifiers, and the lunar repeat control must be visible
     * there.
     */
    @Test
    @Config(qualifiers = "ko-rKR")
    public void aLunarYearlyRepeatIsSavedAsItsDateList() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        EditCalendarEventActivity editor = EventRows.newEvent(main);
        assertTrue(editor.findViewById(R.id.lunar_repeat_add).isShown());
        editor.findViewById(R.id.lunar_repeat_add).performClick();
        // The month argument is zero-based here: 2030, 2, 14 comes back as 20300314.
        EventRows.pickDateTime(editor, 2030, 2, 14, 0, 0);
        List<String> row = saved(editor, "Grandma", "rdate");
        String[] dates = row.get(0).split(",");
        assertEquals("20300314", dates[0]);
        // One date per year from 2030 through 2060, which is 31 dates.
        assertEquals(2060 - 2030 + 1, dates.length);
        // The 2031 date must not be 0314, because a fixed lunar date falls on a different solar
        // date each year.
        assertTrue(dates[1], dates[1].startsWith("2031") && !dates[1].equals("20310314"));
    }

    /** A series of five daily meetings from day 10 at 9:00, synced (so "only this" is offered). */
    static long series(CalendarActivity main) {
        long calendar = EventRows.addCalendar("Home", "me@example.com", "LOCAL");
        // 1800000 ms makes each meeting 30 minutes long.
        return EventRows.addEvent(calendar, "Standup", tenth(9), tenth(9) + 1800000, "FREQ=DAILY;COUNT=5", "sync-1");
    }

    /** Opens the editor on the instance of day 12 from the quick popup and answers the scope question. */
    static EditCalendarEventActivity editTwelfth(CalendarActivity main, int scope) {
        // The third instance, on day 12 at 09:00, is taken as two days of milliseconds after the
        // first.
        long twelfth = tenth(9) + 2 * 86400000L;
        // The first child of the popup opened by the long press is clicked to start editing.
        EventRows.longPress(main, "Standup", twelfth).getChildAt(0).performClick();
        EditCalendarEventActivity editor = EventRows.startNext(main, EditCalendarEventActivity.class);
        EventRows.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // For this series, three scopes are offered.
        assertEquals(3, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).getCount());
        pickScope(scope);
        // The title appearing in the field shows that the editor has loaded the instance.
        EventRows.waitFor(() -> "Standup".equals(((EditText) editor.findViewById(R.id.event_title)).getText().toString()));
        return editor;
    }

    static void pickScope(int scope) {
        Dialog ask = ShadowDialog.getLatestDialog();
        ListView scopes = (ListView) ask.findViewById(R.id.dialog_listview);
        // Selecting a row does not commit the choice; the positive button does.
        scopes.performItemClick(scopes.getAdapter().getView(scope, null, scopes), scope, scope);
        ask.findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void editingOneInstanceOfASeriesAsksTheScopeAndChangesOnlyThatOne() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        long id = series(main);
        EditCalendarEventActivity editor = editTwelfth(main, 0);
        // Scope 0 saves an exception that points to the series through original_id and to the
        // day-12 start through originalInstanceTime.
        assertEquals(Arrays.asList(String.valueOf(id), String.valueOf(tenth(9) + 2 * 86400000L)),
                saved(editor, "Review", "original_id", "originalInstanceTime"));
        // Four Standup instances remain, and Review takes the place of the twelfth.
        EventRows.waitFor(() -> Collections.frequency(EventRows.monthTitles(main), "Standup") == 4
                && EventRows.monthTitles(main).contains("Review"));
    }

    @Test
    public void editingThisAndFollowingSplitsTheSeriesAndAllChangesTheWholeSeries() throws Exception {
        CalendarActivity main = (CalendarActivity) StartCalendar.launch().get();
        long id = series(main);
        // Scope 1 cuts the series at day 12: days 10 and 11 stay Standup, and days 12 to 14 become
        // Later.
        saved(editTwelfth(main, 1), "Later", "_id");
        EventRows.waitFor(() -> Collections.frequency(EventRows.monthTitles(main), "Standup") == 2
                && Collections.frequency(EventRows.monthTitles(main), "Later") == 3);

        EventRows.later();
        EventRows.longPress(main, "Later", tenth(9) + 3 * 86400000L).getChildAt(0).performClick();
        EditCalendarEventActivity editor = EventRows.startNext(main, EditCalendarEventActivity.class);
        // The split-off series offers only two scopes.
        EventRows.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview)).getCount() == 2);
        // Index 1 in this two-entry list changes the whole Later series, so all three of its
        // instances become Final.
        pickScope(1);
        EventRows.waitFor(() -> "Later".equals(((EditText) editor.findViewById(R.id.event_title)).getText().toString()));
        saved(editor, "Final", "_id");
        EventRows.waitFor(() -> Collections.frequency(EventRows.monthTitles(main), "Final") == 3);
        // Exactly two rows remain: the shortened series keeps its id, and the split-off series has
        // the next id and is now titled Final.
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(id), "Standup"), Arrays.asList(String.valueOf(id + 1), "Final")),
                EventRows.rows(Events.CONTENT_URI, null, null, "_id", "title"));
    }
}
