package net.daum.android.solcalendar.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.ComponentActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.view.WidgetTheme;

/**
 * Base of the task widgets that list the open tasks (board and list). Like the v11 agenda widget,
 * the rows come from a RemoteViewsService (TasksAppWidgetService); the subclass gives the layout
 * and adds its texts, colours and taps.
 */
public abstract class AppWidgetBase extends AppWidgetProvider implements SnapshotSendable {
    static final String ACTION_CONFIGURATION_UPDATED = "net.daum.android.solcalendar.appwidget.configuration.updated";

    abstract String getTitle();

    abstract String getLayoutName();

    abstract int getLayoutId();

    abstract int getAddButtonId();

    abstract int getAddIconId();

    abstract int getAddIconResource(WidgetTheme theme);

    abstract int getDividerColor(WidgetTheme theme);

    @Override
    public void onReceive(Context context, Intent intent) {
        int[] ids = idsToDraw(context, intent, getClass());
        if (ids.length > 0) {
            onUpdate(context, AppWidgetManager.getInstance(context), ids);
        }
        super.onReceive(context, intent);
    }

    /**
     * The widgets of the provider that a broadcast draws again: the one that was configured, or all
     * of them on a new day or a changed task.
     */
    static int[] idsToDraw(Context context, Intent intent, Class<?> provider) {
        String action = intent.getAction();
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        if (ACTION_CONFIGURATION_UPDATED.equals(action)) {
            int id = WidgetIdUtil.getAppWidgetId(intent);
            for (int appWidgetId : ids) {
                if (appWidgetId == id) {
                    return new int[] { id };
                }
            }
        } else if (Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_PROVIDER_CHANGED.equals(action)) {
            return ids;
        }
        return new int[0];
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetDataSource dataSource = new WidgetDataSource(context);
        for (int appWidgetId : appWidgetIds) {
            Logger.debug("update " + getTitle() + " (" + getLayoutName() + ") " + appWidgetId);
            RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId());
            applyTexts(rv, dataSource, appWidgetId);
            applyColors(rv, dataSource, appWidgetId);
            applyClickActions(rv, dataSource, appWidgetId);
            applyList(rv, dataSource, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
            // The list reloads its rows once the host asks its factory again.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
        }
    }

    void applyTexts(RemoteViews rv, WidgetDataSource dataSource, int appWidgetId) {
        // The base layout's texts are fixed; the subclasses add theirs.
    }

    /** The background in the theme's colour at the chosen opacity, the add icon, the divider line and the empty text. */
    void applyColors(RemoteViews rv, WidgetDataSource dataSource, int appWidgetId) {
        WidgetPrefs prefs = dataSource.getPrefs(appWidgetId);
        WidgetTheme theme = prefs.getTheme();
        int alpha = prefs.getAlpha(255);
        rv.setInt(R.id.background, "setBackgroundColor", (alpha << 24) | (theme.getBackgroundColor() & 0xFFFFFF));
        rv.setImageViewResource(getAddIconId(), getAddIconResource(theme));
        rv.setInt(R.id.line, "setBackgroundColor", getDividerColor(theme));
        rv.setTextColor(R.id.empty, theme.getTextColor());
    }

    /** The add button writes a task on the task page; a row opens its task there. */
    void applyClickActions(RemoteViews rv, WidgetDataSource dataSource, int appWidgetId) {
        Intent add = ComponentActivity.createExclusiveIntent(dataSource, true);
        ComponentActivity.setIncomingSource(add, getTitle());
        add.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rv.setOnClickPendingIntent(getAddButtonId(),
                PendingIntent.getActivity(dataSource, appWidgetId, add, PendingIntent.FLAG_UPDATE_CURRENT));

        // Each row fills in its task's "component_id".
        Intent open = ComponentActivity.createComponentIntent(dataSource, Intent.ACTION_VIEW, -1L);
        // Intent.fillIn keeps the template's extras, so the template carries no id of its own.
        open.removeExtra("component_id");
        ComponentActivity.setIncomingSource(open, getTitle());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rv.setPendingIntentTemplate(R.id.list,
                PendingIntent.getActivity(dataSource, appWidgetId, open, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void applyList(RemoteViews rv, WidgetDataSource dataSource, int appWidgetId) {
        Intent adapter = new Intent(dataSource, TasksAppWidgetService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so the data keeps one adapter per widget.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.list, adapter);
        rv.setEmptyView(R.id.list, R.id.empty);
        dataSource.getPrefs(appWidgetId).setUpdated(true);
    }

    /** The day and month in the app's time zone. */
    String formatDate(Context context, long time) {
        return TimeZoneUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR,
                TimeZoneUtils.getTimeZoneId(context));
    }

    /** The week day in the app's time zone. */
    String formatWeekDay(Context context, long time) {
        return TimeZoneUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY,
                TimeZoneUtils.getTimeZoneId(context));
    }

    public void sendSnapshot(Context context, int[] appWidgetIds) {
        AppWidgetProviderForBuzzHomepack.sendSnapshot(context, appWidgetIds, getTitle());
    }
}
