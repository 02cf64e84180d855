/*
 * Turns a list of components and a date range into list rows. populate gives each component a
 * Julian day, moves it up to the range's first day if earlier, sorts by day and then start time,
 * and when grouping puts a title row in front of each new day. The list reads these rows through
 * the BaseAdapter overrides, where a null component marks a title row. findDayPosition and
 * findEventIndex search the rows the last populate built, so before any populate they see an empty
 * list.
 */
package net.daum.android.solcalendar.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.util.CommonUtils;

/**
 * Rows of an AgendaListView: the components in start order, each under the title row of its day
 * when grouped ("day mode"). A component that began before the range shows on the range's first
 * day. getItem is the component of a row, null for a title row.
 */
public class AgendaAdapter extends BaseAdapter {
    /**
     * View type of a title row; getViewTypeCount returns 2 to cover this and TYPE_COMPONENT.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_COMPONENT = 1;

    private final Context context;
    final AdapterListener listener;
    /**
     * Rows in display order; each getView, isEnabled and getItemViewType call indexes straight
     * into this list.
     */
    private final ArrayList<Row> rows = new ArrayList<Row>();
    private boolean group;

    private static class Row {
        final int julianDay;
        final SimpleComponent component;

        Row(int julianDay, SimpleComponent component) {
            this.julianDay = julianDay;
            this.component = component;
        }
    }

    public AgendaAdapter(Context context, AdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces all rows, so calling it again with a new range discards the old one; end takes no
     * part in the result.
     */
    public void populate(List<? extends SimpleComponent> components, Time start, Time end, boolean group) {
        this.group = group;
        rows.clear();
        final String timeZone = CalendarDateUtils.getTimeZone(context);
        // The range's first day uses start's own offset, while dayOf uses the app's time zone.
        int firstDay = Time.getJulianDay(start.toMillis(false), start.gmtoff);
        ArrayList<Row> items = new ArrayList<Row>();
        for (SimpleComponent component : components) {
            // Example: a component on day 2459000 in a range starting on day 2459003 gets a row on
            // 2459003.
            items.add(new Row(Math.max(firstDay, dayOf(component, timeZone)), component));
        }
        Collections.sort(items, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                if (a.julianDay != b.julianDay) {
                    return a.julianDay < b.julianDay ? -1 : 1;
                }
                // Same day: earlier start in milliseconds first; Long.compare avoids overflow from
                // subtracting longs.
                return Long.compare(a.component.getStart(), b.component.getStart());
            }
        });
        for (Row item : items) {
            // Example: component days 5, 5, 6 give title 5, component, component, title 6,
            // component.
            if (group && (rows.isEmpty() || rows.get(rows.size() - 1).julianDay != item.julianDay)) {
                rows.add(new Row(item.julianDay, null));
            }
            rows.add(item);
        }
        notifyDataSetChanged();
    }

    /** All-day starts are midnight UTC; the others count in the app's time zone. */
    private static int dayOf(SimpleComponent component, String timeZone) {
        long start = component.getStart();
        // getOffset gives milliseconds and getJulianDay wants seconds, hence the division; an
        // all-day start at midnight UTC keeps its own date in any zone.
        int offset = component.isAllDay() ? 0 : TimeZone.getTimeZone(timeZone).getOffset(start) / 1000;
        return Time.getJulianDay(start, offset);
    }

    public boolean isDayMode() {
        return group;
    }

    /**
     * List position of the title row of the first day from julianDay on (the last row when none
     * is that late). Ungrouped rows have no title rows: the position is then the one before the
     * rows, and findEventIndex counts from it.
     */
    public int findDayPosition(int julianDay, int headerCount) {
        if (!group) {
            return headerCount - 1;
        }
        // Only title rows match, so the result always points at a day heading.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).component == null && rows.get(i).julianDay >= julianDay) {
                return headerCount + i;
            }
        }
        // With no rows this is headerCount itself.
        return headerCount + Math.max(0, rows.size() - 1);
    }

    /** Index among the ungrouped rows of the first component from julianDay on. */
    public int findEventIndex(int julianDay) {
        int index = 0;
        // Stops at the last index, so the result is 0 for no rows and never past the end; title
        // rows share their day, so they are counted too.
        while (index < rows.size() - 1 && rows.get(index).julianDay < julianDay) {
            index++;
        }
        return index;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position).component;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so they change whenever populate reorders the rows.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Title rows cannot be tapped or selected.
        return rows.get(position).component != null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).component == null ? TYPE_TITLE : TYPE_COMPONENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        String timeZone = CalendarDateUtils.getTimeZone(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // ListView only passes a convertView of the same view type, so a recycled view here is
        // always a title layout.
        if (row.component == null) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.agenda_list_title_item, parent, false);
            }
            Time day = new Time(timeZone);
            // The day is turned into midnight in the app's time zone before formatting.
            day.setJulianDay(row.julianDay);
            ((TextView) convertView.findViewById(R.id.agenda_date))
                    .setText(CommonUtils.getFullDateTime(context, day.toMillis(false), timeZone));
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.agenda_list_content_item, parent, false);
        }
        SimpleComponent component = row.component;
        TextView time = (TextView) convertView.findViewById(R.id.agenda_item_time);
        if (component.isAllDay()) {
            time.setText(R.string.all_day_simple);
        } else {
            time.setText(CalendarDateUtils.formatDateTime(context, component.getStart(), DateUtils.FORMAT_SHOW_TIME, timeZone));
        }
        String title = component.getTitle();
        ((TextView) convertView.findViewById(R.id.agenda_item_content))
                .setText(title.length() > 0 ? title : context.getString(R.string.event_title_empty));
        return convertView;
    }
}
