/*
 * Supplies collection-based widget views: each request creates a WidgetRemoteViewsFactory bound to
 * the application context and to the widget id carried by the intent.
 */
package net.daum.android.solcalendar.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import net.daum.android.solcalendar.util.Logger;

public class TasksAppWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Logger.debug("onGetViewFactory.intent: " + intent);
        // A missing extra yields INVALID_APPWIDGET_ID, which is passed to the factory as is.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        WidgetRemoteViewsFactory factory = new WidgetRemoteViewsFactory(getApplicationContext(), appWidgetId);
        return factory;
    }

}
