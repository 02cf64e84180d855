/*
 * Plugs the 4x5 view and provider type 1 into the shared agenda provider, and reports removed
 * widgets that had a saved theme under this widget's own analytics page name.
 */
package net.daum.android.solcalendar.appwidget.agenda;

import android.content.Context;

/**
 * Provider of the 4x5 agenda widget, drawn by AppWidgetAgendaView.
 */
public class AppWidgetAgendaProvider extends AppWidgetAgendaProviderAbstract {

    @Override
    public AppWidgetAgendaViewAbstract getAgendaView(Context context, int appWidgetId) {
        AppWidgetAgendaViewAbstract agenda = new AppWidgetAgendaView(context, appWidgetId);
        // onCreate runs here because the base class draws with the returned view straight away
        // when a paging arrow is clicked.
        agenda.onCreate();
        return agenda;
    }

    @Override
    public int getProviderType() {
        // Every list-service start made by this provider, from updates or weather clicks, carries
        // this type.
        return 1;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The base deletion handling runs first; only widgets whose theme preference was saved are
        // reported.
        trackUninstalled(context, appWidgetIds, "app_widget_agenda_4x5_uninstalled");
    }
}
