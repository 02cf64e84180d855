/*
 * Drives the calendar's day view. Events are saved into a local calendar, the day page is opened
 * from the action bar menu, and the titles it draws are gathered from its all-day lists and
 * timeline sections. The pager then moves a day forward, and the action bar's month picker jumps
 * to a day 40 days ahead. A second test builds the all-day list alone and checks the type label on
 * holiday rows.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.actionbar.ActionBarMenuView;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.daily.DailyAlldayListView;
import net.daum.android.solcalendar.view.daily.DailyMainView;
import net.daum.android.solcalendar.view.daily.DailySectionView;
import net.daum.android.solcalendar.view.daily.DailySectionViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DayPaneTest {

    /**
     * All-day titles come first with an "all-day " prefix, then timed titles in section order; the
     * paging checks compare against this exact list.
     */
    static List<String> shown(DailyMainView page) {
        List<String> titles = new ArrayList<String>();
        for (DailyAlldayListView allDay : TestCalendar.findAll(page, DailyAlldayListView.class)) {
            android.widget.Adapter adapter = allDay.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) titles.add("all-day " + ((AbstractEventModel) adapter.getItem(i)).title);
        }
        for (DailySectionViewGroup timeline : TestCalendar.findAll(page, DailySectionViewGroup.class)) {
            for (DailySectionView section : timeline.getSectionView()) titles.add(section.getAbstractEvent().title);
        }
        return titles;
    }

    /**
     * Returns the local date offset by dayOffset days at the given hour with smaller fields
     * cleared; at(1, 14) is tomorrow at 14:00:00.000.
     */
    static Calendar at(int dayOffset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void theDayShowsItsTimedAndAllDayEventsPagesAndJumpsToAPickedDate() throws Exception {
        CalendarActivity activity = (CalendarActivity) StartCalendar.launch().get();
        long calendarId = TestCalendar.localCalendar(activity, "Home", 0x1565c0);
        Calendar today = at(0, 9);
        // The all-day event spans UTC midnight of today's local date plus 24 hours, since all-day
        // events are kept in UTC.
        Calendar utcToday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcToday.clear();
        utcToday.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        TestCalendar.saveEvent(activity, calendarId, "Standup", null, today.getTimeInMillis(), today.getTimeInMillis() + 1800000, false);
        TestCalendar.saveEvent(activity, calendarId, "Trip", null, utcToday.getTimeInMillis(), utcToday.getTimeInMillis() + 86400000, true);
        TestCalendar.saveEvent(activity, calendarId, "Review", null, at(1, 14).getTimeInMillis(), at(1, 15).getTimeInMillis(), false);
        // Forty days ahead keeps this event off today's and tomorrow's pages until the picker
        // reaches it.
        TestCalendar.saveEvent(activity, calendarId, "Far off", null, at(40, 14).getTimeInMillis(), at(40, 15).getTimeInMillis(), false);

        ((ActionBarMenuView) activity.getActionBarController().getActionBarMenuView()).performMenuClick(ActionBarMenuView.MENU_DAY_VIEW);
        TestCalendar.waitUntil(() -> activity.findViewById(R.id.calendar) != null
                && ((CalendarPager) activity.findViewById(R.id.calendar)).getCurrentObject() instanceof DailyMainView);
        CalendarPager pager = (CalendarPager) activity.findViewById(R.id.calendar);
        DailyMainView page = (DailyMainView) pager.getCurrentObject();
        // Waits until both of today's events are drawn; Review and Far off fall on other days.
        TestCalendar.waitUntil(() -> shown(page).size() == 2, () -> shown(page));
        assertTrue(shown(page).toString(), shown(page).containsAll(List.of("Standup", "all-day Trip")));

        // Paging moves a day.
        pager.go(1, true);
        TestCalendar.waitUntil(() -> pager.getCurrentObject() != page && shown((DailyMainView) pager.getCurrentObject()).equals(List.of("Review")),
                () -> shown((DailyMainView) pager.getCurrentObject()));

        // The day picker (6 weeks under the weekday names) opens on the shown month; the tapped day is shown.
        Calendar far = at(40, 0), first = at(1, 0);
        first.set(Calendar.DAY_OF_MONTH, 1);
        int pages = 0;
        // first is the 1st of tomorrow's month, the month the pager now shows; pages counts months
        // forward until the far day's month, so it is 0 when both share a month.
        for (; first.get(Calendar.MONTH) != far.get(Calendar.MONTH); pages++) first.add(Calendar.MONTH, 1);
        // cell is the far day's index in a Sunday-first grid: day of month minus one plus the
        // 1st's weekday offset; if the 1st is a Wednesday (4), the offset is (4 − 1 + 7) % 7 = 3,
        // so day 10 is cell 12.
        int cell = far.get(Calendar.DAY_OF_MONTH) - 1 + (first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 7) % 7;
        // 6 and 7 match the six weeks of seven days described above.
        TestCalendar.pick(activity.getActionBarController().getActionBarView(), 6, 7, 24, pages, cell);
        TestCalendar.waitUntil(() -> shown((DailyMainView) pager.getCurrentObject()).equals(List.of("Far off")),
                () -> shown((DailyMainView) pager.getCurrentObject()));
        Calendar shownDay = Calendar.getInstance();
        shownDay.setTimeInMillis(((DailyMainView) pager.getCurrentObject()).getDate());
        // Besides the titles, the page's own date must fall on the picked day.
        assertEquals(far.get(Calendar.DAY_OF_YEAR), shownDay.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void theAllDayListLabelsADayOffAHolidayAndAnyOtherHolidayRowAnAnniversary() {
        DailyAlldayListView list = new DailyAlldayListView(RuntimeEnvironment.getApplication());
        list.setAdapter();
        ArrayAdapter<AbstractEventModel> adapter = list.getAdapter();
        for (int dayOff = 0; dayOff < 2; dayOff++) {
            HolidayEvent holiday = new HolidayEvent();
            // dayOff 0 must be labelled Anniversary and 1 Holiday, as asserted below.
            holiday.dayOff = dayOff;
            adapter.add(holiday);
        }
        assertEquals("Anniversary", ((TextView) adapter.getView(0, null, list).findViewById(R.id.text_type)).getText().toString());
        assertEquals("Holiday", ((TextView) adapter.getView(1, null, list).findViewById(R.id.text_type)).getText().toString());
    }
}
