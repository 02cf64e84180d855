/*
 * Fixes the monthly widget at 6x6 cells. The constructor hands the base the page
 * "app_widget_monthly_6x6", its simple class name as log tag, and 6 and 6. updateAppWidget
 * refreshes one widget with those values.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;

public class AppWidgetByMonth6x6 extends AbstractAppWidgetByMonth {
	private static final String TAG = AppWidgetByMonth6x6.class.getSimpleName();

	private static final int WIDTH = 6;
	private static final int HEIGHT = 6;

	public AppWidgetByMonth6x6() {
		super("app_widget_monthly_" + WIDTH + "x" + HEIGHT, TAG, WIDTH, HEIGHT);
	}

	static void updateAppWidget(Context context, int appWidgetId, String action) {
		AbstractAppWidgetByMonth.updateAppWidget(context, appWidgetId, action, TAG, WIDTH, HEIGHT);
	}
}
