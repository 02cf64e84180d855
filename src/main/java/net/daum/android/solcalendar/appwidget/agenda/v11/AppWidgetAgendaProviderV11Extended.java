/*
 * Agenda provider variant that, when instances are deleted, sends an uninstall analytics event
 * through TiaraManager for each removed id that has a stored theme.
 */
package net.daum.android.solcalendar.appwidget.agenda.v11;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

@TargetApi(11)
public class AppWidgetAgendaProviderV11Extended extends AppWidgetAgendaProviderV11 {
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The base deletion handling runs first, so it happens even if the tracking below fails.
        super.onDeleted(context, appWidgetIds);
        try {
            for (int id : appWidgetIds) {
                SharedPreferences pref =  PreferenceUtils.getAppWidgetSharedPreference(context,id);
                // A theme of -1, which is also the default when the key is absent, marks an
                // instance that was never configured, so no event is sent for it.
                boolean isNewAppWidgetInstance = pref.getInt("app_widget_theme",-1) == -1;
                if (!isNewAppWidgetInstance) {
                    String tiaraPage = "app_widget_agenda_4x5_uninstalled";
                    final TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "widget", tiaraPage, System.currentTimeMillis(), null);
                    TiaraManager.getInstance().trackEvent(builder);
                }
            }
        } catch (Exception e){}
    }
}
