/*
 * Three sources load independently: events, goal candidates (components) and tasks. Each setter
 * stores its list and sets its bit in loadedParts before telling the load listener. Setters never
 * rebuild the rows; only notifyDataSetChanged flattens the lists into the parallel rows and
 * rowTypes lists that getCount, getItem, getItemViewType and getView read. reset clears the lists
 * and bits so a reload is tracked from zero. A static helper fills an empty view with a date and
 * its cached weather.
 */
package net.daum.android.solcalendar.briefing;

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
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherModel;

/**
 * Today's rows: in goal mode the goal (7) and, once asked for, the goals to choose from (2); then
 * today's events and holidays (1) and the open tasks due today or earlier (2). New data shows at
 * the next notifyDataSetChanged.
 */
class BriefingAdapter extends BaseAdapter {
    /**
     * TYPE_GOAL is the largest type in use, which getViewTypeCount relies on.
     */
    static final int TYPE_EVENT = 1, TYPE_TASK = 2, TYPE_MORE_TASKS = 3, TYPE_GOAL = 7;

    private final BriefingActivity activity;
    private final boolean goalMode;
    private AdapterLoadListener loadListener;
    /**
     * The sources start as empty lists, not null, so counts and loops work before any load.
     */
    private List<Object> events = Collections.emptyList();
    private List<CalendarItem> components = Collections.emptyList();
    private List<CalendarItem> tasks = Collections.emptyList();
    /**
     * rowTypes.get(i) is the view type of rows.get(i); add fills both together so they stay the
     * same length.
     */
    private final List<Object> rows = new ArrayList<Object>();
    private final List<Integer> rowTypes = new ArrayList<Integer>();
    private boolean goalListVisible;
    /**
     * Bit set of parts back: 1 events, 2 components, 4 tasks.
     */
    private int loadedParts;

    BriefingAdapter(BriefingActivity activity, boolean goalMode) {
        this.activity = activity;
        this.goalMode = goalMode;
    }

    /** The date of when and, while the forecast holds it, its weather. */
    static void bindEmptyView(Context context, View view, long when) {
        ((TextView) view.findViewById(R.id.briefing_date)).setText(TimeZoneUtils.formatDateRange(context, when, when,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
        // A date missing from the cache gives null, and the weather text is left empty.
        WeatherModel weather = WeatherCache.getInstance().get(when);
        ((TextView) view.findViewById(R.id.briefing_weather)).setText(weather == null ? ""
                : WeatherHelper.getInstance().getLabel(context, weather.type) + " "
                        + DisplayUtils.formatTemperature(AppWidgetPrefs.getTemperatureUnit(context), (float) weather.temp) + "\u00B0");
    }

    /**
     * The listener is optional; loaded skips it while null.
     */
    void setOnLoadListener(AdapterLoadListener listener) {
        loadListener = listener;
    }

    /** Forgets what was loaded; the rows shown stay until the loads are back. */
    void reset() {
        loadedParts = 0;
        events = Collections.emptyList();
        components = Collections.emptyList();
        tasks = Collections.emptyList();
    }

    boolean isLoaded() {
        // All three bits: events then tasks give 1|4 = 5, still false; components then make 7.
        return loadedParts == 7;
    }

    void setEvents(List<Object> events) {
        // The events list is kept as given, not copied.
        this.events = events;
        loaded(1);
    }

    void setComponents(List<CalendarItem> components) {
        // Copied so the sort does not reorder the caller's list.
        this.components = new ArrayList<CalendarItem>(components);
        // Open goals before done ones.
        Collections.sort(this.components, (lhs, rhs) -> activity.compareGoals(lhs, rhs));
        loaded(2);
    }

    void setTasks(List<CalendarItem> tasks, int todayJulianDay) {
        // A fresh list each call. A task due yesterday (today-1) is kept, one due tomorrow
        // (today+1) is dropped, and so are tasks with no due.
        this.tasks = new ArrayList<CalendarItem>();
        for (CalendarItem task : tasks) {
            // A due is kept in UTC clock fields; Long.MAX_VALUE means none.
            if (task.getStart() != Long.MAX_VALUE && Time.getJulianDay(task.getStart(), 0) <= todayJulianDay) {
                this.tasks.add(task);
            }
        }
        loaded(4);
    }

    private void loaded(int part) {
        // OR-ing makes a repeated load of the same part harmless, and the bit is set before the
        // listener runs, so isLoaded already sees it.
        loadedParts |= part;
        if (loadListener != null) {
            loadListener.onLoaded(part);
        }
    }

    int getScheduleCount() {
        // Goal rows and goal candidates are not counted, only today's events and the kept tasks.
        return events.size() + tasks.size();
    }

    CalendarItem getGoal() {
        // Linear scan for the saved goal id; null when nothing matches, for example before
        // components load or after reset, and the goal row then asks the user to choose.
        long goalId = AppWidgetPrefs.getGoalId(activity);
        for (CalendarItem item : components) {
            if (item.getId() == goalId) {
                return item;
            }
        }
        return null;
    }

    boolean isGoalListVisible() {
        return goalListVisible;
    }

    void setGoalListVisible(boolean visible) {
        goalListVisible = visible;
        // The goal list is shown or hidden at once, unlike the data setters.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The rows are rebuilt before super notifies observers, so the list reads the new count.
        rows.clear();
        rowTypes.clear();
        if (goalMode) {
            // The goal row is always first in goal mode, even when the goal is null.
            add(getGoal(), TYPE_GOAL);
            if (goalListVisible) {
                for (CalendarItem goal : components) {
                    // Goal candidates reuse the task row.
                    add(goal, TYPE_TASK);
                }
            }
        }
        for (Object event : events) {
            add(event, TYPE_EVENT);
        }
        for (CalendarItem task : tasks) {
            add(task, TYPE_TASK);
        }
        super.notifyDataSetChanged();
    }

    private void add(Object row, int type) {
        rows.add(row);
        rowTypes.add(type);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across rebuilds.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Types 1, 2 and 7 must all be below the count: 7 + 1 = 8.
        return TYPE_GOAL + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the rows get IGNORE_ITEM_VIEW_TYPE, so such views are not recycled.
        return position < rowTypes.size() ? rowTypes.get(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every type inflates the same layout, so any recycled view fits any row.
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.briefing_item, parent, false);
        TextView when = (TextView) view.findViewById(R.id.briefing_item_time);
        TextView title = (TextView) view.findViewById(R.id.briefing_item_title);
        Object row = rows.get(position);
        switch (getItemViewType(position)) {
            case TYPE_GOAL:
                when.setText(R.string.briefing_goal);
                // A null goal row shows the prompt to choose a goal.
                title.setText(row == null ? activity.getString(R.string.briefing_choose_goal) : ((CalendarItem) row).getTitle());
                break;
            case TYPE_TASK:
                CalendarItem task = (CalendarItem) row;
                when.setText(task.isCompleted() ? R.string.task_completed : R.string.briefing_task);
                title.setText(task.getTitle());
                break;
            default:
                // Event rows are either holidays or, in every other case, cast to SimpleComponent;
                // any other object in the events list throws ClassCastException.
                if (row instanceof HolidayEvent) {
                    when.setText(R.string.briefing_all_day);
                    title.setText(((HolidayEvent) row).title);
                } else {
                    SimpleComponent event = (SimpleComponent) row;
                    when.setText(event.isAllDay() ? activity.getString(R.string.briefing_all_day)
                            : TimeZoneUtils.formatDateRange(activity, event.getStart(), event.getStart(), DateUtils.FORMAT_SHOW_TIME));
                    title.setText(event.getTitle());
                }
                break;
        }
        // The last row leaves room for the write button over the list.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                position == getCount() - 1 ? activity.listPadding : 0);
        // Rows that are not last get a bottom padding of 0, so a recycled view that was once last
        // loses its extra space.
        return view;
    }
}
