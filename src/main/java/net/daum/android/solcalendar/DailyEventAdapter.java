/*
 * Turns a list of SimpleComponent events into rows built from the agenda item layout. Each row
 * shows either the all-day label or a start-to-end time range, followed by the event title.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.util.CommonUtils;

/**
 * The rows of DailyMoreActivity: one per event of the given list, in its order (a tap indexes the
 * list by position), with the event's time and title.
 */
class DailyEventAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<SimpleComponent> events;

    DailyEventAdapter(Activity activity, List<SimpleComponent> events) {
        this.activity = activity;
        this.events = events;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested; the other methods index the list
        // directly.
        return events == null ? 0 : events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the events' own ids, so the id argument of an item-click callback names the
        // event.
        return events.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered; both text views are set on every call, so no
        // text from an earlier event stays on the row.
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.agenda_list_content_item, parent, false);
        // All-day events show a fixed label instead of a time range.
        SimpleComponent event = events.get(position);
        ((TextView) view.findViewById(R.id.agenda_item_time)).setText(event.isAllDay()
                ? activity.getString(R.string.all_day_simple)
                : CommonUtils.getRangeTime(activity, event.getStart(), event.getEnd(), null));
        ((TextView) view.findViewById(R.id.agenda_item_content)).setText(event.getTitle());
        return view;
    }
}
