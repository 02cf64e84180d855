/*
 * Launches the app under Robolectric and checks that it opens a live CalendarActivity whose
 * current pager page falls in the current year and month, with the current year in the action bar
 * title.
 */
package net.daum.android.solcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.Calendar;

import net.daum.android.solcalendar.view.CalendarPager;
import net.daum.android.solcalendar.view.ICalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarStartTest {

    @Test
    public void theAppStartsOnTheMonthViewOfTheCurrentMonth() throws Exception {
        Activity activity = StartCalendar.launch().get();
        assertTrue(activity instanceof CalendarActivity);
        assertFalse(activity.isFinishing());

        CalendarPager pager = (CalendarPager) activity.findViewById(R.id.calendar);
        Calendar shown = Calendar.getInstance();
        // The current page is cast to ICalendar to read its date in epoch milliseconds; only year
        // and month are compared, so any day within the month passes.
        shown.setTimeInMillis(((ICalendar) pager.getCurrentObject()).getDate());
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), shown.get(Calendar.YEAR));
        assertEquals(now.get(Calendar.MONTH), shown.get(Calendar.MONTH));

        String title = ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString();
        // The title is the assertion message, so a failure shows the text actually displayed.
        assertTrue(title, title.contains(String.valueOf(now.get(Calendar.YEAR))));
    }
}
