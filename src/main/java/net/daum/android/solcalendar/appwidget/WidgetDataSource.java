package net.daum.android.solcalendar.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

/**
 * The context a task widget is drawn with: its settings, and how much its size on the home screen
 * holds.
 */
class WidgetDataSource extends ContextWrapper {
    /** The launcher's rule for a widget of n cells: 70 dp a cell, less 30 dp of padding. */
    private static final int CELL_DP = 70;
    private static final int PADDING_DP = 30;

    WidgetDataSource(Context base) {
        super(base);
    }

    WidgetPrefs getPrefs(int appWidgetId) {
        return WidgetPrefs.getPrefs(this, appWidgetId);
    }

    /** The widget's width in home screen cells (at least 1). */
    int getItemCount(int appWidgetId) {
        return cells(appWidgetId, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    }

    /** The widget's height in home screen cells (at least 1). */
    int getLineCount(int appWidgetId) {
        return cells(appWidgetId, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    }

    private int cells(int appWidgetId, String option) {
        Bundle options = AppWidgetManager.getInstance(this).getAppWidgetOptions(appWidgetId);
        int dp = options != null ? options.getInt(option, 0) : 0;
        return Math.max(1, (dp + PADDING_DP) / CELL_DP);
    }
}
