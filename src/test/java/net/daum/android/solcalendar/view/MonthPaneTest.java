/*
 * Drives the month screen of CalendarActivity under Robolectric. Events saved with TestCalendar
 * appear as coloured bars with stickers, a tap on a day expands a week split view, a long press
 * there shows a PopupView, and CalendarPager either pages one month or jumps several. Another test
 * follows a long press on a day into QuickInputActivity and hands its result back, so the pager
 * moves to the new event's month. A third, with Korean resources and native graphics, jumps with
 * the month picker and checks the lunar label and the title bar. State that appears only after
 * later work is awaited with TestCalendar.waitUntil rather than asserted at once.
 */
package net.daum.android.solcalendar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.QuickInputActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.StartCalendar;
import net.daum.android.solcalendar.TestCalendar;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.view.widget.PopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MonthPaneTest {

    /**
     * Returns the first bar whose text equals the title exactly, or null; callers wait until it is
     * non-null, since bars appear only after a reload.
     */
    static EventCalendarView.EventBarInfo bar(EventCalendarView page, String title) {
        for (EventCalendarView.EventRowView row : page.mEventRowViews) {
            for (EventCalendarView.EventBarInfo bar : row.mBars) {
                if (title.equals(bar.text)) return bar;
            }
        }
        return null;
    }

    static List<String> titles(List<AbstractEventModel> events) {
        List<String> titles = new ArrayList<String>();
        for (AbstractEventModel e : events) titles.add(e.title);
        return titles;
    }

    @Test
    public void theMonthShowsItsEventsAndATapOpensTheDayWithALongPressPopup() throws Exception {
        CalendarActivity activity = (CalendarActivity) StartCalendar.launch().get();
        // Creates the calendar whose colour 0x2e7d32 the event's bar must take.
        long calendarId = TestCalendar.localCalendar(activity, "Home", 0x2e7d32);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 15);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        // The "{default_1}" text in the event is expected to show up in the row's sticker array as
        // default_1, without braces.
        TestCalendar.saveEvent(activity, calendarId, "Dentist", "{default_1}", day.getTimeInMillis(), day.getTimeInMillis() + 3600000, false);

        // The provider change reloads the pane.
        CalendarPager pager = (CalendarPager) activity.findViewById(R.id.calendar);
        // Final so the lambdas below can use it.
        final EventCalendarView page = (EventCalendarView) pager.getCurrentObject();
        TestCalendar.waitUntil(() -> bar(page, "Dentist") != null);
        // Masking with 0xffffff drops the alpha byte, so 0xff2e7d32 compares equal to 0x2e7d32.
        assertEquals(0x2e7d32, bar(page, "Dentist").color & 0xffffff);
        CalendarView.CellInfo cell = page.findCellByDate(day.getTimeInMillis());
        // cell.row picks the event row view and cell.col the sticker slot of that day.
        assertEquals("default_1", page.mEventRowViews.get(cell.row).mStickers[cell.col]);

        // A tap on the day opens the week below its row, on that day, with its events.
        cell.view.performClick();
        TestCalendar.waitUntil(page::isExpand);
        WeekSplitView week = (WeekSplitView) page.getSplitView();
        // The day view shown is the one at the week pager's current index, which the tap set to
        // the tapped day.
        DailySplitView dayView = week.mDays[week.mPager.getCurrentItem()];
        assertEquals(List.of("Dentist"), titles(dayView.mEvents));

        // A long press on the event there opens the quick popup over the month.
        dayView.onItemLongClick(null, dayView, 0, 0);
        TestCalendar.waitUntil(() -> true);
        // The popup is searched for under the main pane and the first match is taken.
        PopupView popup = TestCalendar.findAll(activity.findViewById(R.id.main_pane), PopupView.class).get(0);
        assertTrue(popup.isVisible());
        popup.dismiss();

        // Paging moves a month.
        pager.go(1, true);
        TestCalendar.waitUntil(() -> pager.getCurrentObject() != page);
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.MONTH, 1);
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(((ICalendar) pager.getCurrentObject()).getDate());
        // Only the month field is compared, so the day of the month does not affect the check.
        assertEquals(next.get(Calendar.MONTH), shown.get(Calendar.MONTH));

        // A jump of three months leaves the month before the new one as its neighbour.
        long from = pager.mPageDates[1];
        pager.go(pager.shift(from, 3));
        // Waiting for mSettling to clear keeps the neighbour check from running while the jump is
        // still in motion.
        TestCalendar.waitUntil(() -> pager.mPageDates[1] == pager.shift(from, 3) && !pager.mSettling);
        // After a jump of three months, the left neighbour is two months past the start, not the
        // page that was shown before.
        assertEquals(pager.shift(from, 2), pager.mPageDates[0]);
    }

    @Test
    public void aLongPressOnADayAddsAnEventByQuickInputAndTheMonthMovesToIt() throws Exception {
        CalendarActivity activity = (CalendarActivity) StartCalendar.launch().get();
        TestCalendar.localCalendar(activity, "Home", 0x2e7d32);
        CalendarPager pager = (CalendarPager) activity.findViewById(R.id.calendar);
        EventCalendarView page = (EventCalendarView) pager.getCurrentObject();
        // The last cell of the grid belongs to the next month.
        CalendarView.CellInfo cell = page.findCellByPosition(page.getCellCount() - 1);
        // The cell view's tag holds that day's time in milliseconds.
        long dayMillis = (Long) cell.view.getTag();
        // A long press on the cell starts QuickInputActivity for a result instead of editing in
        // place.
        page.onLongClick(cell.view);

        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(QuickInputActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(CalendarActivity.REQUEST_CODE_QUICK_INPUT_ACTIVITY, request.requestCode);

        // Robolectric only records the start request, so the quick input screen is built here from
        // that recorded intent.
        ActivityController<QuickInputActivity> quick = Robolectric.buildActivity(QuickInputActivity.class, request.intent).setup();
        TestCalendar.waitUntil(() -> quick.get().findViewById(R.id.positive).isShown());
        ((EditText) quick.get().findViewById(R.id.edit)).setText("Lunch");
        quick.get().findViewById(R.id.positive).performClick();
        ShadowActivity quickShadow = Shadows.shadowOf(quick.get());
        assertTrue(quick.get().isFinishing());
        Intent data = quickShadow.getResultIntent();
        assertNotNull("quick input returns no data", data);
        // Feeding the result back to CalendarActivity is what makes the pager move to the new
        // event.
        shadow.receiveResult(request.intent, quickShadow.getResultCode(), data);

        // The pager must reach the tapped day's month, which is the next month here.
        TestCalendar.waitUntil(() -> {
            Calendar shown = Calendar.getInstance();
            shown.setTimeInMillis(((ICalendar) pager.getCurrentObject()).getDate());
            Calendar target = Calendar.getInstance();
            target.setTimeInMillis(dayMillis);
            return shown.get(Calendar.MONTH) == target.get(Calendar.MONTH);
        });
        EventCalendarView shownPage = (EventCalendarView) pager.getCurrentObject();
        TestCalendar.waitUntil(() -> bar(shownPage, "Lunch") != null);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theJumpToFebruary2026ShowsLunarDatesOnSundays() throws Exception {
        CalendarActivity activity = (CalendarActivity) StartCalendar.launch().get();
        // February is the second cell of the month picker's 3 x 4 grid.
        TestCalendar.pick(activity.getActionBarController().getActionBarView(), 3, 4, 0, 2026 - Calendar.getInstance().get(Calendar.YEAR), 1);
        CalendarPager pager = (CalendarPager) activity.findViewById(R.id.calendar);
        TestCalendar.waitUntil(() -> ((EventCalendarView) pager.getCurrentObject()).findCellByDate(2026, Calendar.FEBRUARY, 8) != null
                && ((EventCalendarView) pager.getCurrentObject()).findCellByDate(2026, Calendar.FEBRUARY, 8).row == 1);
        EventCalendarView page = (EventCalendarView) pager.getCurrentObject();
        // Lunar new year 2026 falls on 17 February, so Sunday the 8th is day 21 of month 12.
        assertEquals("12.21", ((EventCalendarView.EventCellView) page.findCellByDate(2026, Calendar.FEBRUARY, 8).view).mLunaText);
        // The year under the month number fits in the bar (drawn with the real font).
        TextView title = (TextView) activity.findViewById(R.id.actionbar_title);
        assertTrue(title.getText().toString().contains("2026"));
        // A text layout no taller than the view means the two-line title is not cut off at the
        // bottom.
        assertTrue(title.getLayout().getHeight() <= title.getHeight());
    }
}
