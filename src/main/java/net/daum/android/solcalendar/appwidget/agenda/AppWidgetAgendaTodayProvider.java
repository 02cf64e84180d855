/*
 * Provider for the Today agenda widget. It creates AppWidgetAgendaTodayView instances and reports
 * its type. When widgets are deleted, it sends an analytics page event for each one that had a
 * theme saved.
 */
package net.daum.android.solcalendar.appwidget.agenda;

import android.content.Context;
import android.content.SharedPreferences;

import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

public class AppWidgetAgendaTodayProvider extends AppWidgetAgendaProviderAbstract {

    protected String TAG = "AppWidgetAgendaTodayProviderExtended";

    @Override
    public AppWidgetAgendaViewAbstract getAgendaView(Context context, int appWidgetId) {
        AppWidgetAgendaViewAbstract agenda = new AppWidgetAgendaTodayView(context, appWidgetId);
        // onCreate runs before returning, so callers always get an initialized view.
        agenda.onCreate();
        return agenda;
    }

    @Override
    public int getProviderType() {
        return 3;
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context,appWidgetIds);

        // Any exception aborts the whole loop and is swallowed, so the remaining ids get no event.
        try{
            for(int i=0;i<appWidgetIds.length;i++){
                int appWidgetId = appWidgetIds[i];


                boolean setup = false;
                SharedPreferences pref = PreferenceUtils.getAppWidgetSharedPreference(context,appWidgetId);
                // A -1 default means no theme was ever stored; such widgets count as never set up
                // and are not tracked.
                int theme = pref.getInt("app_widget_theme", -1);
                if(theme == -1){
                    setup = true;
                }
                if(setup == false){
                    String tiaraPage = "app_widget_today_4x2_uninstalled";

                    TiaraEventTrackParamsBuilder builder = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "widget", tiaraPage, System.currentTimeMillis(), null);
                    TiaraManager.getInstance().trackEvent(builder);
                }
            }
        }catch (Exception ex){}

    }
}
