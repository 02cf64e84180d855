/*
 * Plugs the 4x2 view and provider type 2 into the shared agenda provider, and reports removed
 * widgets that had a saved theme under the 4x2 page name.
 */
package net.daum.android.solcalendar.appwidget.agenda;

import android.content.Context;

/**
 * Provider of the 4x2 agenda widget, drawn by AppWidgetAgendaSimpleView.
 */
public class AppWidgetAgendaSimpleProvider extends AppWidgetAgendaProviderAbstract {

    @Override
    public AppWidgetAgendaViewAbstract getAgendaView(Context context, int appWidgetId) {
        AppWidgetAgendaViewAbstract agenda = new AppWidgetAgendaSimpleView(context, appWidgetId);
        // onCreate runs here because the base class draws with the returned view straight away
        // when a paging arrow is clicked.
        agenda.onCreate();
        return agenda;
    }

    @Override
    public int getProviderType() {
        // Every list-service start made by this provider, from updates or weather clicks, carries
        // this type.
        return 2;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The base deletion handling runs first; only widgets whose theme preference was saved are
        // reported.
        trackUninstalled(context, appWidgetIds, "app_widget_agenda_4x2_uninstalled");
    }
}
