/*
 * Runs with the loader's result and builds one list for the adapter. Holiday models are kept as
 * they are, every other model is turned into a SimpleComponent, and those components are sorted
 * with the activity's comparator. The activity's comparator and adapter fields are read when run
 * executes, so both must be set by then.
 */
package net.daum.android.solcalendar.briefing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;

/**
 * Today's events as the event loader found them: holidays stay as they are, in front; the others
 * become components in the briefing's order.
 */
class EventLoadCallback implements Runnable {
    private final BriefingActivity activity;
    private final ArrayList<AbstractEventModel> loaded;

    EventLoadCallback(BriefingActivity activity, ArrayList<AbstractEventModel> loaded) {
        this.activity = activity;
        this.loaded = loaded;
    }

    @Override
    public void run() {
        // Holidays keep their load order in rows, and only the events list is sorted, so the
        // comparator never sees a holiday.
        List<Object> rows = new ArrayList<Object>();
        List<SimpleComponent> events = new ArrayList<SimpleComponent>();
        for (AbstractEventModel model : loaded) {
            if (model instanceof HolidayEvent) {
                rows.add(model);
            } else {
                // Only the id, title, times, all-day flag and colour carry over to the component.
                SimpleComponent event = new SimpleComponent(model.id, model.title, model.startMillis, model.endMillis);
                event.setAllDay(model.allDay);
                event.setDisplayColor(model.color);
                events.add(event);
            }
        }
        Collections.sort(events, activity.eventComparator);
        // The events are appended after the holidays. For example, [event 9:00, holiday, event
        // 8:00] with no all-day events gives [holiday, event 8:00, event 9:00].
        rows.addAll(events);
        activity.adapter.setEvents(rows);
    }
}
