/*
 * Agenda provider variant that adds only one thing to the shared base: an analytics event, for a
 * page named after the 4x2 layout, sent through TiaraManager when configured instances are
 * deleted.
 */
package net.daum.android.solcalendar.appwidget.agenda.v11;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import net.daum.android.solcalendar.EventLoader;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

@TargetApi(11)
public class AppWidgetAgendaSimpleProviderExtended extends AppWidgetAgendaProviderV11 {
    protected EventLoader mEventLoader;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Calling super first means the base deletion handling still runs if tracking throws.
        super.onDeleted(context, appWidgetIds);
        try {
            for (int id : appWidgetIds) {
                SharedPreferences pref =  PreferenceUtils.getAppWidgetSharedPreference(context,id);
                // Ids whose stored theme is -1 or missing count as never configured and send no
                // event.
                boolean isNewAppWidgetInstance = pref.getInt("app_widget_theme",-1) == -1;
                if (!isNewAppWidgetInstance) {
                    // Only this page name differs from the 4x5 variant's deletion tracking.
                    String tiaraPage = "app_widget_agenda_4x2_uninstalled";
                    final TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "widget", tiaraPage, System.currentTimeMillis(), null);
                    TiaraManager.getInstance().trackEvent(builder);
                }
            }
        } catch (Exception e){}
    }
}
