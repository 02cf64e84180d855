/*
 * Hands a loaded list to the picker's agenda adapter and list, then scrolls to one day. It reads
 * the picker's startTime and endTime when it runs, not when it is made.
 */
package net.daum.android.solcalendar;

import android.text.format.Time;

import java.util.ArrayList;

import net.daum.android.solcalendar.calendar.SimpleComponent;

/**
 * Shows the loaded range in the picker and scrolls to the day asked for.
 */
class ComponentCallback implements Runnable {
    private final ComponentPickerActivity activity;
    private final ArrayList<SimpleComponent> components;
    private final boolean group;
    private final int julianDay;

    ComponentCallback(ComponentPickerActivity activity, ArrayList<SimpleComponent> components, boolean group, int julianDay) {
        this.activity = activity;
        this.components = components;
        this.group = group;
        this.julianDay = julianDay;
    }

    @Override
    public void run() {
        // The group flag is passed on to the adapter unchanged.
        activity.agendaAdapter.populate(components, activity.startTime, activity.endTime, group);
        activity.agendaList.setDecorationText(activity.startTime, activity.endTime);
        Time day = new Time(activity.timeZoneId);
        // The Julian day becomes that day in the picker's time zone, and the list scrolls to it.
        day.setJulianDay(julianDay);
        activity.agendaList.scrollToTime(day);
    }
}
