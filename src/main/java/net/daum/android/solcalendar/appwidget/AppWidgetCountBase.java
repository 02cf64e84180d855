/*
 * Lets each countdown-style provider draw its own widgets. onReceive picks the ids to draw for any
 * broadcast and passes them to onUpdate. onUpdate builds one data source and asks the subclass for
 * each widget's views. Snapshot reporting hands the subclass's title to the shared sender.
 */
package net.daum.android.solcalendar.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.util.Logger;

/**
 * Base of the task widgets that the subclass draws whole (the countdown). It draws them on the
 * same broadcasts as AppWidgetBase.
 */
public abstract class AppWidgetCountBase extends AppWidgetProvider implements SnapshotSendable {

    abstract String getTitle();

    abstract String getLayoutName();

    abstract RemoteViews buildViews(WidgetDataSource dataSource, int appWidgetId);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The widgets are redrawn before super.onReceive, so the platform's own handling of the
        // broadcast comes after the draw; an empty result skips the draw.
        int[] ids = AppWidgetBase.idsToDraw(context, intent, getClass());
        if (ids.length > 0) {
            onUpdate(context, AppWidgetManager.getInstance(context), ids);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One data source serves every id in the batch.
        WidgetDataSource dataSource = new WidgetDataSource(context);
        for (int appWidgetId : appWidgetIds) {
            Logger.debug("update " + getTitle() + " (" + getLayoutName() + ") " + appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(dataSource, appWidgetId));
        }
    }

    public void sendSnapshot(Context context, int[] appWidgetIds) {
        AppWidgetProviderForBuzzHomepack.sendSnapshot(context, appWidgetIds, getTitle());
    }
}
