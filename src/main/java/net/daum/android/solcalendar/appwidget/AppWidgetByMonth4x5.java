/*
 * Fixes the monthly widget at 4x5 cells. The constructor hands the base the page
 * "app_widget_monthly_4x5", its simple class name as log tag, and 4 and 5. updateAppWidget
 * refreshes one widget with those values.
 */
package net.daum.android.solcalendar.appwidget;

import android.content.Context;

public class AppWidgetByMonth4x5 extends AbstractAppWidgetByMonth {
	private static final String TAG = AppWidgetByMonth4x5.class.getSimpleName();

	private static final int WIDTH = 4;
	private static final int HEIGHT = 5;

	public AppWidgetByMonth4x5() {
		super("app_widget_monthly_" + WIDTH + "x" + HEIGHT, TAG, WIDTH, HEIGHT);
	}

	static void updateAppWidget(Context context, int appWidgetId, String action) {
		AbstractAppWidgetByMonth.updateAppWidget(context, appWidgetId, action, TAG, WIDTH, HEIGHT);
	}
}
