/*
 * Sends a monthly settings snapshot. On a broadcast whose action readAction returns, and only on
 * the first day of the month, it reports several preference flags to Analytics as O/X events. It
 * also asks each of this package's widget providers that has placed widgets to send its own
 * snapshot.
 */
package net.daum.android.solcalendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.appwidget.SnapshotSendable;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.Logger;

public class SnapshotReceiver extends AbstractReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = readAction(context, intent);
        if (action == null)
            return;


        Calendar today = Calendar.getInstance();
        // Every other day returns here; if the broadcast arrives more than once on the first day,
        // the reports are sent each time.
        if (today.get(Calendar.DAY_OF_MONTH) != 1) {
            return;
        }


        reportAllSettings(context);
    }

    private void reportAllSettings(Context context) {
        reportWeatherSetting(context);
        reportLocationSetting(context);
        sendWidgetSnapshots(context);
        reportNotificationBlocked(context);
        reportPopupSetting(context);
        reportGoalStatus(context);
    }

    private void reportGoalStatus(Context context) {
        Calendar today = Calendar.getInstance();
        // Goal status is reported only from the hard-coded event year onward.
        if (today.get(Calendar.YEAR) >= 2015) {
            String outcome = AppWidgetPrefs.getGoalId(context) >= 0 ? "O" : "X";
            Analytics.trackEvent("목표 설정(스냅샷)", outcome, null, null);
        }
    }

    private void reportWeatherSetting(Context context) {
        SharedPreferences preferences = AppWidgetPrefs.getPreferences(context);
        // Defaults differ: weather and popup default to true, while location and
        // notification-blocked default to false, so unset preferences are reported with those
        // values.
        boolean enabled = preferences.getBoolean("preference_weather_enabled", true);
        Logger.debug("weather : " + enabled);
        Analytics.trackEvent("날씨 동의(스냅샷)", enabled ? "O" : "X", null, null);
    }

    private void reportLocationSetting(Context context) {
        SharedPreferences preferences = AppWidgetPrefs.getPreferences(context);
        boolean enabled = preferences.getBoolean("preference_collect_location", false);
        Logger.debug("location : " + enabled);
        Analytics.trackEvent("위치 동의(스냅샷)", enabled ? "O" : "X", null, null);
    }

    private void reportNotificationBlocked(Context context) {
        SharedPreferences preferences = AppWidgetPrefs.getPreferences(context);
        boolean blocked = preferences.getBoolean("preference_notification_blocked", false);
        Logger.debug("notification blocked : " + blocked);
        Analytics.trackEvent("알림 차단(스냅샷)", blocked ? "O" : "X", null, null);
    }

    private void reportPopupSetting(Context context) {
        SharedPreferences preferences = AppWidgetPrefs.getPreferences(context);
        boolean popup_enabled = preferences.getBoolean("preference_popup_notification", true);
        Logger.debug("popup notification : " + popup_enabled);
        Analytics.trackEvent("팝업알림 사용(스냅샷)", popup_enabled ? "O" : "X", null, null);
    }

    private void sendWidgetSnapshots(Context context) {
        String packageName = context.getPackageName();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> installedProviders = widgetManager.getInstalledProviders();
        ClassLoader classLoader = getClass().getClassLoader();
        for (AppWidgetProviderInfo providerInfo : installedProviders) {
            // Only providers from this app's own package are considered.
            if (TextUtils.equals(packageName, providerInfo.provider.getPackageName())) {
                try {
                    int[] ids = widgetManager.getAppWidgetIds(providerInfo.provider);

                    // Providers with no placed widgets are skipped.
                    if (ids != null && ids.length > 0) {
                        Class<?> snapShot = SnapshotSendable.class;
                        Class<?> widgetClass = classLoader.loadClass(providerInfo.provider.getClassName());
                        // A provider class that does not implement SnapshotSendable throws here;
                        // the catch logs it and the loop moves on to the next provider.
                        if (!snapShot.isAssignableFrom(widgetClass)) {
                            throw new IllegalStateException(providerInfo.provider.getClassName() + " is not implemented Snapshot");
                        }
                        Method sendSnapshotMethod = widgetClass.getMethod("sendSnapshot", new Class[] {Context.class, int[].class});
                        // A new instance is made with the no-argument constructor, and
                        // sendSnapshot is called on it reflectively with all of that provider's
                        // widget ids.
                        sendSnapshotMethod.invoke(widgetClass.newInstance(), context, ids);
                    }
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }
        }
    }
}
