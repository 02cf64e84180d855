/*
 * Receives broadcasts for the monthly calendar widgets and turns each one into a start of the
 * monthly widget service. Every service intent carries the subclass's cell width and height.
 * onReceive first drops PROVIDER_CHANGED broadcasts that arrive within five seconds of the last
 * handled broadcast for the same subclass, using a static per-class timestamp map. It then
 * forwards either one widget ID or all of this class's IDs. onDeleted logs an uninstall event for
 * configured widgets and removes each widget's data file.
 */
package net.daum.android.solcalendar.appwidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.daum.android.solcalendar.appwidget.service.CalendarAppWidgetSerivceByMonth;
import net.daum.android.solcalendar.common.IntentActions;
import net.daum.android.solcalendar.provider.WidgetContentProvider;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

abstract class AbstractAppWidgetByMonth extends AppWidgetProviderForBuzzHomepack {
	/**
	 * Minimum gap in milliseconds since the last handled broadcast, below which a PROVIDER_CHANGED
	 * is dropped.
	 */
	private static final long UPDATE_INTERVAL = 5000L;

	/**
	 * Tracking page prefix; onDeleted appends "_uninstalled", e.g.
	 * "app_widget_monthly_4x4_uninstalled".
	 */
	private final String mTiaraPage;
	private final String mTag;
	private final int mWidth;
	private final int mHeight;

	public AbstractAppWidgetByMonth(String tiaraPage, String tag, int width, int height) {
		mTiaraPage = tiaraPage;
		mTag = tag;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Holds this class's map entry only while onReceive runs; the static map is what survives
	 * between broadcasts.
	 */
	private long mLastUpdated;

	/** Last handled time per provider class, kept across receiver instances. */
	private static final Map<Class<?>, Long> sLastUpdated = new HashMap<Class<?>, Long>();

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		final String action = intent.getAction();

		final long currentTime = System.currentTimeMillis();
		// Keyed by getClass(), so each size subclass throttles on its own; a missing entry counts
		// as 0, which never throttles.
		final Long lastUpdated = sLastUpdated.get(getClass());
		mLastUpdated = lastUpdated != null ? lastUpdated : 0L;
		// Only PROVIDER_CHANGED is throttled, measured from the last handled broadcast of any
		// action: handled at 10,000 ms, a PROVIDER_CHANGED at 13,000 gives 3,000 < 5,000 and is
		// dropped, while one at 15,000 gives 5,000 and passes. A dropped broadcast does not move
		// the timestamp.
		if (currentTime - mLastUpdated < UPDATE_INTERVAL && action != null && action.equals("android.intent.action.PROVIDER_CHANGED")) {
			DebugUtils.d(mTag, "ACTION_PROVIDER_CHANGED is calling too frequently.");
			return;
		}

		// Every broadcast that passes the check, whatever its action, restarts the five-second
		// window.
		mLastUpdated = currentTime;
		sLastUpdated.put(getClass(), currentTime);

		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int width = mWidth;
			int height = mHeight;

			DebugUtils.d(mTag, "IntentAction = " + action);

			// Per-widget actions name one target ID, and the service starts only if that ID is
			// bound to this provider class, so a broadcast meant for another size is ignored here.
			if (action.equals(IntentActions.APP_WIDGET_MONTH_WEATHER_UPDATE) || action.equals(IntentActions.APP_WIDGET_MONTH_VIEW_PREV)
					|| action.equals(IntentActions.APP_WIDGET_MONTH_VIEW_NEXT)) {
				final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				DebugUtils.d(mTag, "appWidgetId = " + appWidgetId);

				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
				for (int widgetId : appWidgetIds) {
					DebugUtils.d(mTag, "appWidgetIds = " + widgetId);

					if (widgetId == appWidgetId) {
						DebugUtils.d(mTag, "updateAppWidget = " + widgetId);
						// Passes the received intent itself, keeping its action and extras, with
						// only the size added.
						updateAppWidget(context, intent, mTag, width, height);
					}
				}

			} else if (action.equals("net.daum.android.solcalendar.appwidget.configuration.updated") || action.equals("net.daum.android.solcalendar.appwidget.preference.changed")
					|| action.equals("android.intent.action.PROVIDER_CHANGED") || action.equals(Intent.ACTION_DATE_CHANGED)
					|| action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {

				// Global changes refresh every widget of this class in one service start by
				// attaching all IDs to the received intent; with no widgets placed, nothing is
				// started.
				final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
				if (appWidgetIds.length > 0) {
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
					updateAppWidget(context, intent, mTag, width, height);
				}
			}
		} catch (Exception e) {
			// Any exception, including one from the service start, is logged, and the broadcast
			// ends without rethrowing.
			DebugUtils.e(mTag, e);
		}

	}

	/**
	 * Sends the framework's IDs to the service with no action set, so the service receives only
	 * the IDs and the size.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			Intent intent = new Intent(context, CalendarAppWidgetSerivceByMonth.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			setDimension(intent, mWidth, mHeight);
			context.startService(intent);
		} catch (Exception e) {
			DebugUtils.e(mTag, e);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		try {
			// The per-ID loop runs inside one try, so an exception for one ID skips the remaining
			// IDs.
			final String tiaraPage = mTiaraPage + "_uninstalled";

			for (int appWidgetId : appWidgetIds) {
				SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
				int themeType = prefs.getInt("app_widget_theme", -1);
				// A missing theme preference (default -1) marks a widget that was never
				// configured.
				boolean isNewWidget = themeType == -1;

				// 기존의 위젯만 trackEvent 를 발생시킨다.
				if (!isNewWidget) {
					TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "widget", tiaraPage, System.currentTimeMillis(), null);
					TiaraManager.getInstance().trackEvent(builder);
				}

				// 위젯의 데이터를 삭제한다.
				final String fileName = WidgetContentProvider.getFileName(appWidgetId);
				// The file is looked up under getFilesDir() with the name from
				// WidgetContentProvider.getFileName, and deleteFile is called only when it exists.
				File file = new File(context.getFilesDir(), fileName);
				if (file.exists()) {
					if (context.deleteFile(fileName)) {
						DebugUtils.d(mTag, "Widget data has been successfully deleted");
					}
				}
			}
		} catch (Exception e) {
			DebugUtils.e(mTag, e);
		}
	}

	// - 에 드래그하고, +에 드래그했을 때 호출된다.
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// Saves the new min and max width and height in this widget's own preferences; commit()
		// writes synchronously, so they are stored before the service is started below.
		final SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("app_widget_min_width", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
		editor.putInt("app_widget_min_height", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
		editor.putInt("app_widget_max_width", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
		editor.putInt("app_widget_max_height", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
		editor.commit();

		// Refreshes only this widget, reusing the configuration-updated action and this subclass's
		// cell counts.
		AbstractAppWidgetByMonth.updateAppWidget(context, appWidgetId, "net.daum.android.solcalendar.appwidget.configuration.updated", mTag, mWidth, mHeight);
	}

	/**
	 * Builds a fresh intent for one widget under EXTRA_APPWIDGET_ID; an empty or null action
	 * leaves the intent without an action. The size subclasses call this with their own constants.
	 */
	protected static void updateAppWidget(Context context, int appWidgetId, String action, String tag, int width, int height) {
		try {
			Intent intent = new Intent(context, CalendarAppWidgetSerivceByMonth.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setDimension(intent, width, height);

			if (!TextUtils.isEmpty(action)) {
				intent.setAction(action);
			}

			context.startService(intent);
		} catch (Exception e) {
			DebugUtils.e(tag, e);
		}
	}

	private void updateAppWidget(Context context, Intent intent, String tag, int width, int height) {
		try {
			// Copying keeps the caller's action and extras, including EXTRA_APPWIDGET_IDS added in
			// onReceive, while setClass redirects the copy to the monthly service.
			Intent start = new Intent(intent);
			start.setClass(context, CalendarAppWidgetSerivceByMonth.class);
			setDimension(start, width, height);
			context.startService(start);
		} catch (Exception e) {
			DebugUtils.e(tag, e);
		}
	}

	/**
	 * Writes the cell counts every service intent carries; e.g. the 4x5 subclass writes 4 and 5.
	 */
	private static void setDimension(Intent intent, int width, int height) {
		intent.putExtra("num_cell_width", width);
		intent.putExtra("num_cell_height", height);
	}
}
