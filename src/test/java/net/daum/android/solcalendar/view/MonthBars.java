/*
 * Collects the text of every event bar on a month page, row by row in order, so tests can compare
 * what the page draws with expected titles.
 */
package net.daum.android.solcalendar.view;

import java.util.ArrayList;
import java.util.List;

/** Reads the event bars a month page draws. */
public final class MonthBars {

    private MonthBars() {
    }

    public static List<String> titles(EventCalendarView page) {
        List<String> titles = new ArrayList<String>();
        for (EventCalendarView.EventRowView row : page.mEventRowViews) {
            for (EventCalendarView.EventBarInfo bar : row.mBars) {
                titles.add(bar.text);
            }
        }
        return titles;
    }
}
