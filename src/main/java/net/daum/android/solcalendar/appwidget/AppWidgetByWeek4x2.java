/*
 * Forwards broadcasts for the 4x2 weekly widget to the weekly widget service, always with cell
 * counts 4 and 2 and without any throttling. onReceive sends a configuration update for one widget
 * only if that widget belongs to this class. Any other listed change refreshes all of its widgets.
 * onDeleted only records an uninstall event for configured widgets.
 */
package net.daum.android.solcalendar.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.daum.android.solcalendar.appwidget.service.CalendarAppWidgetSerivceByWeek;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class AppWidgetByWeek4x2 extends AppWidgetProviderForBuzzHomepack {
	private static final String TAG = "AppWidgetByWeek4x2";

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		final String action = intent.getAction();
		DebugUtils.d(TAG, "onReceive: action = " + action);

		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			final String intentActionUpdateAppWidget = "net.daum.android.solcalendar.appwidget.configuration.updated";
			final String intentActionPreferenceUpdateAppWidget = "net.daum.android.solcalendar.appwidget.preference.changed";

			// A configuration update names one widget and gets a fresh intent, so only the action
			// and that ID reach the service, and only when the ID is bound to this provider.
			if (action.equals(intentActionUpdateAppWidget)) {
				final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
				for (int i = 0; i < appWidgetIds.length; i++) {
					if (appWidgetIds[i] == appWidgetId) {
						updateAppWidget(context, appWidgetId, action);
					}
				}
			} else if (action.equals(intentActionUpdateAppWidget) || action.equals(intentActionPreferenceUpdateAppWidget) || action.equals("android.intent.action.PROVIDER_CHANGED")
					|| action.equals(Intent.ACTION_DATE_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

				// Refreshes all of this class's widgets in one service start; the array overload
				// starts nothing when the array is empty.
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
				updateAppWidget(context, appWidgetIds, action);
			}
		} catch (Exception e) {
			DebugUtils.e(TAG, e);
		}
	}

	/**
	 * Passes the framework's IDs to the service with no action, plus the fixed 4 by 2 cell counts.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		DebugUtils.d(TAG, "onUpdate:");
		try {
			Intent intent = new Intent(context, CalendarAppWidgetSerivceByWeek.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent.putExtra("num_cell_width", 4);
			intent.putExtra("num_cell_height", 2);
			context.startService(intent);
		} catch (Exception e) {
			DebugUtils.e(TAG, e);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		try {
			final String tiaraPage = "app_widget_weekly_4x2_uninstalled";
			// The loop sits inside one try, so an exception on one ID skips the rest.
			for (int i = 0; i < appWidgetIds.length; i++) {
				int appWidgetId = appWidgetIds[i];
				SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);

				int themeType = prefs.getInt("app_widget_theme", -1);
				// A default of -1 means no theme was ever saved, so the widget counts as never
				// configured and no event is sent.
				boolean isNewWidget = themeType == -1;

				// 기존의 위젯만 trackEvent 를 발생시킨다.
				if (!isNewWidget) {
					TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "widget", tiaraPage, System.currentTimeMillis(), null);
					TiaraManager.getInstance().trackEvent(builder);
				}
			}
		} catch (Exception e) {
			DebugUtils.e(TAG, e);
		}
	}

	/**
	 * Plural form: IDs go under EXTRA_APPWIDGET_IDS, and an empty array returns without starting
	 * the service; an empty or null action leaves the intent without one.
	 */
	static void updateAppWidget(Context context, int[] appWidgetId, String action) {
		if (appWidgetId.length > 0) {
			try {
				Intent intent = new Intent(context, CalendarAppWidgetSerivceByWeek.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);
				intent.putExtra("num_cell_width", 4);
				intent.putExtra("num_cell_height", 2);

				if (!TextUtils.isEmpty(action)) {
					intent.setAction(action);
				}

				context.startService(intent);
			} catch (Exception e) {
				DebugUtils.e(TAG, e);
			}
		}
	}

	/**
	 * Single form: the ID goes under EXTRA_APPWIDGET_ID, the key used for the one-widget
	 * configuration path.
	 */
	static void updateAppWidget(Context context, int appWidgetId, String action) {
		try {
			DebugUtils.d(TAG, "updateAppWidget: appWidgetId " + appWidgetId);
			Intent intent = new Intent(context, CalendarAppWidgetSerivceByWeek.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.putExtra("num_cell_width", 4);
			intent.putExtra("num_cell_height", 2);

			if (!TextUtils.isEmpty(action)) {
				intent.setAction(action);
			}

			context.startService(intent);
		} catch (Exception e) {
			DebugUtils.e(TAG, e);
		}
	}

}
