package net.daum.android.solcalendar.appwidget.agenda.v11;

import android.annotation.TargetApi;

import net.daum.android.solcalendar.R;

/**
 * The 4x2 agenda widget for list-capable hosts: 14 days with the small icons.
 */
@TargetApi(11)
public class AppWidgetAgendaSimpleView extends AppWidgetAgendaView {
    public AppWidgetAgendaSimpleView() {
        super(R.layout.app_widget_agenda_layout_type2_v11, AppWidgetAgendaSimpleProviderExtended.class, 14, 40, 9, 13);
    }
}
