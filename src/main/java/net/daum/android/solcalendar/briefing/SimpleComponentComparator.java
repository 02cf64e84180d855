/*
 * When both sides are tasks (CalendarItem), the order comes from the activity's goal comparison.
 * In every other case, all-day components come before timed ones, and ties are broken by ascending
 * start.
 */
package net.daum.android.solcalendar.briefing;

import java.util.Comparator;

import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.calendar.SimpleComponent;

/**
 * Goals: open ones before done ones. Events: all-day ones first, then by start.
 */
class SimpleComponentComparator implements Comparator<SimpleComponent> {
    private final BriefingActivity activity;

    SimpleComponentComparator(BriefingActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(SimpleComponent lhs, SimpleComponent rhs) {
        // A task compared with a non-task falls through to the all-day and start rules below.
        if (lhs instanceof CalendarItem && rhs instanceof CalendarItem) {
            return activity.compareGoals((CalendarItem) lhs, (CalendarItem) rhs);
        }
        if (lhs.isAllDay() != rhs.isAllDay()) {
            return lhs.isAllDay() ? -1 : 1;
        }
        // Long.compare gives the sign directly, without the overflow that subtracting two
        // far-apart millisecond values could cause.
        return Long.compare(lhs.getStart(), rhs.getStart());
    }
}
