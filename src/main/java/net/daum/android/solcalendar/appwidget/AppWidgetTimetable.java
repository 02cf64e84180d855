/*
 * Drives the timetable widget. updateWidgets builds no views itself but passes the widget ids to
 * TimetableAppWidgetService, which builds each widget's views and pushes them to the
 * AppWidgetManager. For each id the service reads the widget's preference store and the app's time
 * zone and week start settings. It then builds a model for the week being shown and a formatter,
 * and combines them with the style preferences in TimetableViewsBuilder. createRemoteViews returns
 * null, so each update of this widget goes through the service.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.Arrays;

import net.daum.android.solcalendar.AppSettings;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.WeekUtils;
import net.daum.android.solcalendar.view.TimetableFormatter;

public class AppWidgetTimetable extends AbstractWidget {

	@Override
	RemoteViews createRemoteViews(WidgetContext context, int appWidgetId) {
		return null;
	}

	@Override
	String getDisplayName() {
		return "시간표위젯";
	}

	@Override
	String getPreferenceKey() {
		return "app_widget_timetable";
	}

	@Override
	void updateWidgets(Context context, AppWidgetManager appWidgetManager, int... appWidgetIds) {
		Logger.d("update.appWidgetId: " + Arrays.toString(appWidgetIds));
		// All ids travel in one intent, so a single service run updates them one after another.
		Intent service = new Intent(context, TimetableAppWidgetService.class);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(service);
	}

	public static class TimetableAppWidgetService extends IntentService {
		public TimetableAppWidgetService() {
			super("timetable.appwidget");
			// With redelivery on, an intent whose handling was cut off by the process being killed
			// is delivered again, so a pending update is not lost.
			setIntentRedelivery(true);
		}

		@Override
		public IBinder onBind(Intent intent) {
			// The service is only started, never bound.
			return null;
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (appWidgetIds == null || appWidgetIds.length == 0)
				return;

			// One WidgetContext is created per intent and shared by all widgets in it.
			WidgetContext widgetContext = WidgetContext.create(this);

			for (int appWidgetId : appWidgetIds) {
				updateWidget(widgetContext, appWidgetId);
			}
		}

		private void updateWidget(WidgetContext context, int appWidgetId) {
			Logger.d("update.appWidgetId: " + appWidgetId);
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				return;
			}

			AppSettings appSettings = AppSettings.getInstance(context);
			WidgetPreferenceStore pref = context.getPreferenceStore(appWidgetId);

			String tzID = appSettings.getTimeZoneId();
			org.b.a.t today = org.b.a.t.a(org.b.a.k.a(tzID));
			int weekStartsOn = appSettings.getWeekStartDay();

			// WeekUtils.getWeekStart with the configured week start day gives startDate, the first
			// day TimetableModel.create receives.
			org.b.a.t startDate = WeekUtils.getWeekStart(today, weekStartsOn);

			TimetableModel model = TimetableModel.create(context, pref.getStartTimeOrDefault(-1L), startDate, tzID);
			TimetableFormatter formatter = new TimetableFormatter(context, 2, pref.getTextColor(), pref.getLineColor(),
					weekStartsOn, R.array.recur_short_name_of_week, 2);

			// The start and end time settings are cast to int before they go to the builder as the
			// shown time range.
			RemoteViews views = new TimetableViewsBuilder().setContext(context).setModel(model).setFormatter(formatter)
					.setBackgroundColor(pref.getBackgroundColor()).setTransparency(pref.getTransparency())
					.setFontSize(pref.getFontSize()).setTimeRange((int) pref.getStartTime(), (int) pref.getEndTime())
					.setTimeZoneId(tzID).setAppWidgetId(appWidgetId).build();

			AppWidgetManager appWidgetManager = context.getAppWidgetManager();
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

}
