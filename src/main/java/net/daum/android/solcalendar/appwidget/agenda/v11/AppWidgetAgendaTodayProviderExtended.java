/*
 * After the superclass handles the deletion, sends one analytics page event for each removed
 * widget that had a saved theme, under the today 4x2 page name.
 */
package net.daum.android.solcalendar.appwidget.agenda.v11;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

/**
 * Same uninstall reporting as the 4x5 provider, under the today page name.
 */
@TargetApi(11)
public class AppWidgetAgendaTodayProviderExtended extends AppWidgetAgendaProviderV11 {
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int id : appWidgetIds) {
            SharedPreferences pref = PreferenceUtils.getAppWidgetSharedPreference(context, id);
            // A widget with no saved theme reads the default -1 and is skipped, so only widgets
            // that got a theme are counted.
            if (pref.getInt("app_widget_theme", -1) != -1) {
                TiaraManager.getInstance().trackEvent(TiaraEventTrackParamsBuilder.createPageParamBuilder(
                        "SolCalendar", "widget", "app_widget_today_4x2_uninstalled", System.currentTimeMillis(), null));
            }
        }
    }
}
