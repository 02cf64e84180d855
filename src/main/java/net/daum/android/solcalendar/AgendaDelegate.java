/*
 * Moves the picker's shared startTime and endTime by 28 days, then dates the picker's bar at the
 * new start and asks the picker to load that range and scroll to its first day.
 */
package net.daum.android.solcalendar;

import android.text.format.Time;

/**
 * Pages the picker by 28 days: the days before its range, or the days after it.
 */
class AgendaDelegate implements net.daum.android.solcalendar.widget.AgendaDelegate {
    private final ComponentPickerActivity activity;

    AgendaDelegate(ComponentPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrevious() {
        // The end is set from the start before the start moves. A range starting 29 March becomes
        // 1 to 28 March.
        activity.endTime.set(activity.startTime);
        move(activity.endTime, -1);
        move(activity.startTime, -28);
        load();
    }

    @Override
    public void onNext() {
        activity.startTime.set(activity.endTime);
        move(activity.startTime, 1);
        move(activity.endTime, 28);
        load();
    }

    private static void move(Time time, int days) {
        time.monthDay += days;
        // normalize carries a day count past the month's end, or below 1, into the month and year.
        time.normalize(true);
    }

    private void load() {
        long start = activity.startTime.toMillis(false);
        activity.backStack.setDate(start);
        activity.loadComponents(activity.startTime, activity.endTime, true,
                Time.getJulianDay(start, activity.startTime.gmtoff));
    }
}
