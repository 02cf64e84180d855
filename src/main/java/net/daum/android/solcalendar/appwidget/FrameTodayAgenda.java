/*
 * Receives broadcasts for the today-agenda app widget and turns each relevant event into an Intent
 * that starts FrameTodayAgendaService, which does the actual refresh. Updates and option changes
 * produce one service start per widget id carrying EXTRA_APPWIDGET_ID, and so do provider changes.
 * A configuration update reaches only the one widget it names, and screen on/off is forwarded once
 * with no id. The provider keeps no state of its own; it stops the service when the last instance
 * goes, through either onDisabled or onDeleted.
 */
package net.daum.android.solcalendar.appwidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import net.daum.android.solcalendar.appwidget.service.FrameTodayAgendaService;
import net.daum.android.solcalendar.util.DebugUtils;

public class FrameTodayAgenda extends AppWidgetProviderForBuzzHomepack {
    private static final String TAG = FrameTodayAgenda.class.getSimpleName();

    /**
     * Constant true, so every debug log below is compiled in and runs.
     */
    public static final boolean DEBUG = true;

    /**
     * Starts the service once per id, reusing the platform update action so the service treats it
     * as a normal refresh; an empty appWidgetIds starts nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Ask the service to update each of the widgets
        for (int appWidgetId : appWidgetIds) {
            Intent widgetUpdateIntent = new Intent(context, FrameTodayAgendaService.class);
            widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            context.startService(widgetUpdateIntent);
        }

        // The id list exists only for the log message, e.g. ids {5, 9} give "5 9 ", and it is
        // built before the DEBUG check.
        StringBuilder sb = new StringBuilder();
        for (int appWidgetId : appWidgetIds) {
            sb.append(appWidgetId).append(" ");
        }

        if (DEBUG)
            DebugUtils.d(TAG, "onUpdate for appWidgetId(s): " + sb);
    }

    /**
     * Defers to the base class first; the platform widget actions (update, deleted, enabled,
     * options changed) match none of the branches below, so only the three remaining action kinds
     * are forwarded here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (DEBUG)
            DebugUtils.d(TAG, "onReceive", action);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, FrameTodayAgenda.class);
        // Ids currently bound to this provider, fetched up front although the screen on/off branch
        // does not use them.
        int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
        if (action.equals("net.daum.android.solcalendar.appwidget.configuration.updated")) {
            // A missing extra yields INVALID_APPWIDGET_ID, which no bound widget has, so the loop
            // below then starts nothing.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // Forwards only if the named id is still bound to this provider; an id from a removed
            // widget starts no service. The custom action is passed on unchanged so the service
            // can tell a configuration change from a plain update.
            for (int i = 0; i < appWidgetIds.length; i++) {
                int _appWidgetId = appWidgetIds[i];
                // Update the corresponding widget
                if (_appWidgetId == appWidgetId) {
                    Intent widgetUpdateIntent = new Intent(context, FrameTodayAgendaService.class);
                    widgetUpdateIntent
                            .setAction("net.daum.android.solcalendar.appwidget.configuration.updated");
                    widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    context.startService(widgetUpdateIntent);
                }
            }
        } else if (action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
            // A provider change refreshes every bound widget, one service start per id.
            for (int i = 0; i < appWidgetIds.length; i++) {
                int _appWidgetId = appWidgetIds[i];
                // Update the widget
                Intent widgetUpdateIntent = new Intent(context, FrameTodayAgendaService.class);
                widgetUpdateIntent.setAction(Intent.ACTION_PROVIDER_CHANGED);
                widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
                context.startService(widgetUpdateIntent);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
            // Screen state is sent once with no widget id, so the service receives only the
            // action.
            Intent widgetUpdateIntent = new Intent(context, FrameTodayAgendaService.class);
            widgetUpdateIntent.setAction(action);
            context.startService(widgetUpdateIntent);
        }
    }

    /**
     * Option changes such as a resize are delivered from JELLY_BEAN on; the widget is then
     * refreshed with the ordinary update action, the same as onUpdate does for a single id.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        if (DEBUG)
            DebugUtils.d(TAG, "onAppWidgetOptionsChanged for appWidgetId: " + appWidgetId);

        // Update the widget
        Intent widgetUpdateIntent = new Intent(context, FrameTodayAgendaService.class);
        widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        context.startService(widgetUpdateIntent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (DEBUG)
            DebugUtils.d(TAG, "onEnabled;");
    }

    /**
     * Runs when the last instance of this provider is removed, leaving the service no widget to
     * refresh.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (DEBUG)
            DebugUtils.d(TAG, "onDisabled; stopping DashClockService.");
        context.stopService(new Intent(context, FrameTodayAgendaService.class));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Checks what remains after the deletion; null or empty means this was the last widget, so
        // the service is stopped here too, not only in onDisabled.
        int[] remainingWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                FrameTodayAgenda.class));
        if (remainingWidgetIds == null || remainingWidgetIds.length == 0) {
            if (DEBUG)
                DebugUtils.d(TAG, "Widget deleted, none remaining; stopping DashClockService.");
            context.stopService(new Intent(context, FrameTodayAgendaService.class));
        } else {
            if (DEBUG)
                DebugUtils.d(TAG, "Widget deleted, " + remainingWidgetIds.length + " remaining.");
        }
    }
}
