/*
 * Serves the rows of one board or list widget. onCreate loads the task list, and each later
 * onDataSetChanged reloads it only when the update flag in WidgetPrefs is set. The host then reads
 * getCount and getViewAt. Each row is styled from the widget's saved theme and carries its task id
 * for the click template.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.task.TaskAlertDao;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.view.WidgetTheme;

/**
 * The rows of a board or list widget: one per open task, by due day. A row's tap opens its task.
 */
class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final int appWidgetId;
    /**
     * Starts empty, so getCount is 0 until a load callback replaces the list.
     */
    private List<CalendarItem> tasks = new ArrayList<CalendarItem>();

    WidgetRemoteViewsFactory(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void onCreate() {
        load();
    }

    /** Loads again only when the widget was drawn since the last load (as the agenda widget does). */
    @Override
    public void onDataSetChanged() {
        if (WidgetPrefs.getPrefs(context, appWidgetId).isUpdated()) {
            load();
        }
    }

    private void load() {
        // The flag is cleared before loading, so a draw that sets it again during the load makes
        // the next onDataSetChanged load again instead of being lost.
        WidgetPrefs.getPrefs(context, appWidgetId).setUpdated(false);
        TaskAlertDao.loadTasks(new TaskAlertDao.LoadCallback() {
            @Override
            public void onLoaded(List<CalendarItem> items) {
                tasks = items;
            }
        });
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        CalendarItem task = tasks.get(position);
        // The theme is read for each row, so a theme change shows on the next row refresh.
        WidgetTheme theme = WidgetPrefs.getPrefs(context, appWidgetId).getTheme();
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.app_widget_task_row);
        row.setTextViewText(R.id.title, task.getTitle());
        row.setTextColor(R.id.title, theme.getTextColor());
        // The due day is kept as midnight UTC; Long.MAX_VALUE means none.
        boolean hasDue = task.getStartTime() != Long.MAX_VALUE;
        row.setTextViewText(R.id.due, hasDue ? TimeZoneUtils.formatDateTime(context, task.getStartTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR, "UTC") : "");
        // Keeps the text's RGB and caps alpha at 0x99: opaque black 0xFF000000 becomes 0x99000000.
        row.setTextColor(R.id.due, theme.getTextColor() & 0x99FFFFFF);
        // Only the id goes into the fill-in intent; the host merges it into the widget's click
        // template.
        row.setOnClickFillInIntent(R.id.row, new Intent().putExtra("component_id", task.getId()));
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return tasks.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // The ids are task ids, so the host can match rows across reloads.
        return true;
    }
}
