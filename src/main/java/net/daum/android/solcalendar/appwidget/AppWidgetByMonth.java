/*
 * Abstract base for month-view home screen widgets; subclasses supply a screen name and a tracking
 * prefix. onReceive sorts broadcasts into navigation actions, which move the displayed month in
 * the widget's preference store and refresh only that widget, and update actions, which refresh
 * every widget of this provider class; onUpdate and option changes also refresh. Refreshing never
 * builds views here: it starts UpdateService with the screen name, a weather-only flag and the
 * widget ids, and the service renders each widget on its worker thread. Removing widgets may log
 * an uninstall event and deletes each widget's legacy file.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.daum.android.solcalendar.AppSettings;
import net.daum.android.solcalendar.EventTracker;
import net.daum.android.solcalendar.calendar.source.CalendarSource;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.provider.WidgetContentProvider;
import net.daum.android.solcalendar.weather.WeatherLoader;

abstract class AppWidgetByMonth extends AppWidgetProviderForBuzzHomepack implements ConfigDataProvider {
    /**
     * Navigation broadcasts are matched against this set and handled per widget; the configuration
     * and weather actions pass through handleNavigation without changing the date but still
     * trigger a refresh.
     */
    private static Collection<String> navigationActions = setOf("net.daum.android.solcalendar.appwidget.month_weather.update", "net.daum.android.solcalendar.appwidget.month.view.prev", "net.daum.android.solcalendar.appwidget.month.view.next", "net.daum.android.solcalendar.appwidget.configuration.updated", "net.daum.android.solcalendar.appwidget.month.view.today");
    private static Collection<String> updateActions = setOf("net.daum.android.solcalendar.appwidget.preference.changed", Intent.ACTION_PROVIDER_CHANGED, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED);

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("onReceive.intent: " + intent);
        AppWidgetManager widgetManager = WidgetUtil.getAppWidgetManager(context);
        // Without a manager the intent is dropped before super.onReceive runs.
        if (widgetManager == null) {
            return;
        }
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (navigationActions.contains(action)) {
            int widgetId = WidgetUtil.getWidgetId(intent);
            String widgetClassName = WidgetUtil.getWidgetClassName(widgetManager, widgetId);
            // A navigation broadcast names one widget, so only the provider subclass that owns
            // that widget id reacts; other subclasses receiving it skip it.
            if (getClass().getCanonicalName().equals(widgetClassName)) {
                handleNavigation(context, widgetId, intent);
                // The weather update action refreshes in weather-only mode; the other navigation
                // actions do a full refresh of that single widget.
                boolean weatherOnly = "net.daum.android.solcalendar.appwidget.month_weather.update".equals(action);
                updateWidgetsWithWeather(context, weatherOnly, widgetId);
            }
        } else if (updateActions.contains(action)) {
            updateWidgets(context, getWidgetIds(context, widgetManager));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        updateWidgets(context, new int[]{appWidgetId});
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int widgetId : appWidgetIds) {
            // The uninstall event is tracked only for widgets whose stored preferences are not
            // valid, while the legacy file is removed for every deleted id.
            if (!WidgetPreferenceStore.get(context, widgetId).isValid()) {
                EventTracker.trackEvent("위젯 제거", getScreenName(), null, null);
                trackEvent("uninstalled");
            }
            deleteLegacyFile(context, widgetId);
        }
    }

    private int[] getWidgetIds(Context context, AppWidgetManager widgetManager) {
        return widgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
    }

    private void handleNavigation(Context context, int widgetId, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        WidgetPreferenceStore store = WidgetPreferenceStore.get(context, widgetId);

        // The today action clears the stored date rather than storing the current month.
        if (action.equals("net.daum.android.solcalendar.appwidget.month.view.today")) {
            store.setDate(null);
            return;
        }

        int months;
        // next maps to +1 and prev to -1; any other action returns before the store is touched.
        if (action.equals("net.daum.android.solcalendar.appwidget.month.view.next")) {
            months = 1;
        } else if (action.equals("net.daum.android.solcalendar.appwidget.month.view.prev")) {
            months = -1;
        } else {
            return;
        }

        org.b.a.u now = org.b.a.u.a(org.b.a.k.a(AppSettings.getInstance(context).getTimeZoneId()));
        org.b.a.u date = store.adjustDate(now);
        // beforeMonth is built from now and changedMonth the same way from the date adjustDate
        // returns for now; nextMonth is the result of b(months) on changedMonth.
        org.b.a.aj beforeMonth = new org.b.a.aj(now.d(), now.e());
        org.b.a.aj changedMonth = new org.b.a.aj(date.d(), date.e());
        org.b.a.aj nextMonth = changedMonth.b(months);

        // Landing on the current month clears the stored date
        store.setDate(nextMonth.equals(beforeMonth) ? null : nextMonth.c(1).a(org.b.a.v.a));
    }

    private void updateWidgets(Context context, int... widgetIds) {
        updateWidgetsWithWeather(context, false, widgetIds);
    }

    private void updateWidgetsWithWeather(Context context, boolean weatherOnly, int... widgetIds) {
        // An empty id array starts no service.
        if (widgetIds.length == 0) {
            return;
        }
        UpdateService.startUpdate(context, getScreenName(), weatherOnly, widgetIds);
    }

    private void trackEvent(String type) {
        // The event code joins the subclass prefix and the type with an underscore, so a prefix
        // month gives month_uninstalled, and it is sent with the current time.
        String code = getTrackingPrefix() + "_" + type;
        net.daum.mf.tiara.j.a().a(net.daum.mf.tiara.h.a("SolCalendar", "widget", code, System.currentTimeMillis(), null));
    }

    private void deleteLegacyFile(Context context, int widgetId) {
        String fileName = WidgetContentProvider.getFileName(widgetId);
        File file = new File(context.getFilesDir(), fileName);
        // The existence check keeps a missing file from being logged as a failed delete.
        if (file.exists()) {
            boolean deleted = context.deleteFile(fileName);
            if (!deleted) {
                Logger.info("Failed to delete legacy file: " + fileName);
            }
        }
    }

    private static Collection<String> setOf(String... actions) {
        // Sized to the action count; the set serves only contains lookups in onReceive.
        Set<String> set = new HashSet<String>(actions.length);
        Collections.addAll(set, actions);
        return set;
    }

    public void sendSnapshot(Context context, int[] appWidgetIds) {
        WidgetUtil.sendSnapshot(context, appWidgetIds, getScreenName());
    }

    protected abstract String getScreenName();

    protected abstract String getTrackingPrefix();

    /**
     * 월간 위젯의 업데이트를 수행한다.
     */
    public static class UpdateService extends IntentService {

        /**
         * Work runs on one worker thread named month.appwidget, and with intent redelivery a start
         * cut off by process death is delivered again.
         */
        public UpdateService() {
            super("month.appwidget");
            setIntentRedelivery(true);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started, never bound.
            return null;
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
            // Ids are required; a missing or empty array is logged and the request dropped.
            if (appWidgetIds == null || appWidgetIds.length == 0) {
                Logger.error("empty ids");
                return;
            }
            boolean weatherOnly = intent.getBooleanExtra("updateWeather", false);
            // The extra keys read here must match the ones written by startUpdate.
            String screenName = intent.getStringExtra("screenName");
            updateAppWidgets(screenName, weatherOnly, appWidgetIds);
        }

        private void updateAppWidgets(String screenName, boolean weatherOnly, int[] appWidgetIds) {
            Logger.info("update: " + screenName + "," + weatherOnly + "," + Arrays.toString(appWidgetIds));

            WidgetContext context = WidgetContext.get(this);

            AppWidgetManager widgetManager = context.getAppWidgetManager();
            String packageName = context.getPackageName();

            CalendarSource calendarSource = new CalendarSource(context);

            WeatherLoader weatherLoader = WeatherLoader.create(context, new WidgetWeatherCallback(this, screenName, appWidgetIds), weatherOnly);

            AppSettings settings = AppSettings.getInstance(context);

            // One builder is set up once with the shared context, calendar source, weather loader,
            // settings and screen name, then pointed at each widget in turn with forWidget.
            WidgetUpdateBuilder builder = new WidgetUpdateBuilder()
                    .setContext(context)
                    .setSource(calendarSource)
                    .setWeather(weatherLoader)
                    .setSettings(settings)
                    .setScreenName(screenName);
            for (int widgetId : appWidgetIds) {
                // Id 0 is skipped rather than passed to the manager.
                if (widgetId != 0) {
                    widgetManager.updateAppWidget(widgetId, builder.forWidget(widgetId).build(packageName));
                }
            }
        }

        /**
         * Packs the screen name, weather flag and ids into an explicit intent for this service;
         * onHandleIntent reads them back under the same keys.
         */
        static void startUpdate(Context context, String screenName, boolean weatherOnly, int... appWidgetIds) {
            Intent updateIntent = new Intent(context, UpdateService.class);
            updateIntent.putExtra("screenName", screenName);
            updateIntent.putExtra("updateWeather", weatherOnly);
            updateIntent.putExtra("appWidgetIds", appWidgetIds);
            context.startService(updateIntent);
        }
    }

}
