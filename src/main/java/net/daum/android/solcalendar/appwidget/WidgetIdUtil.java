package net.daum.android.solcalendar.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

/**
 * Reads the widget id that the launcher or a widget's click intent carries.
 */
class WidgetIdUtil {
    static int getAppWidgetId(Intent intent) {
        return intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    static boolean isValidAppWidgetId(int appWidgetId) {
        return appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID;
    }
}
