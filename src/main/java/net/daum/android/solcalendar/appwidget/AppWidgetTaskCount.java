/*
 * Builds the countdown-style task widget from per-widget preferences. The stored task id is looked
 * up and combined with theme, alpha, color, font size and line limits, then passed to
 * RemoteViewsBuilder. After that, the whole widget root is made clickable so a tap opens the task
 * menu activity for this widget id.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.task.TaskAlertDao;
import net.daum.android.solcalendar.util.TimeZoneUtils;

public class AppWidgetTaskCount extends AppWidgetCountBase {
    @Override
    String getTitle() {
        return "할일위젯 카운트다운형";
    }

    @Override
    String getLayoutName() {
        return "app_widget_task_count";
    }

    @Override
    RemoteViews buildViews(WidgetDataSource dataSource, int appWidgetId) {
        // The views must exist before the click intent can be attached to their root.
        RemoteViews views = buildCountViews(dataSource, appWidgetId);
        applyClickIntent(views, dataSource, appWidgetId);
        return views;
    }

    RemoteViews buildCountViews(WidgetDataSource dataSource, int appWidgetId) {
        Context context = dataSource;
        WidgetPrefs prefs = dataSource.getPrefs(appWidgetId);

        // -1 means no task has been chosen. Any negative id skips the lookup and leaves the item
        // null.
        long itemId = prefs.getTaskId(-1L);
        CalendarItem calendarItem = itemId < 0 ? null : TaskAlertDao.findItem(itemId);
        int dateFormat = getDateFormatIndex(context, appWidgetId);

        int displayOption = dataSource.getItemCount(appWidgetId);
        int limitCount = dataSource.getLineCount(appWidgetId);

        // Defaults apply when a preference is unset: alpha 255, font size 24, and the same color
        // default that the configuration screen loads.
        return new RemoteViewsBuilder()
                .setTheme(prefs.getTheme())
                .setAlpha(prefs.getAlpha(255))
                .setColor(prefs.getColor(-10747927))
                .setFontSize((float) prefs.getFontSize(24))
                .setCalendarItem(calendarItem)
                .setDateFormat(dateFormat)
                .setLimits(displayOption, limitCount)
                .build(dataSource);
    }

    void applyClickIntent(RemoteViews rv, Context context, int appWidgetId) {
        Intent intent = TasksAppWidgetMenuActivity.createIntent(context, appWidgetId);
        // NEW_TASK is needed to start an activity from outside one, and CLEAR_TASK makes each tap
        // start the menu in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The widget id as the request code keeps each widget's pending intent separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.root, pendingIntent);
    }

    private static int getDateFormatIndex(Context context, int appWidgetId) {
        WidgetPrefs prefs = WidgetPrefs.getPrefs(context, appWidgetId);

        long lastUpdate = prefs.getLastUpdate(Long.MIN_VALUE);
        // On first use the current time is stored, so later rebuilds pass that same timestamp to
        // getOffset rather than the time of each rebuild.
        if (lastUpdate == Long.MIN_VALUE) {
            lastUpdate = System.currentTimeMillis();
            prefs.setLastUpdate(lastUpdate);
        }

        return TimeZoneUtils.getOffset(context, lastUpdate);
    }
}
