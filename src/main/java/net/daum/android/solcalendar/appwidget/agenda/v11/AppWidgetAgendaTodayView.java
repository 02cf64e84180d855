package net.daum.android.solcalendar.appwidget.agenda.v11;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.agenda.data.AppWidgetAgendaResourceFactory;

/**
 * The 4x2 today widget for list-capable hosts: today only, the big weather icons, and a no-data
 * image when today has no weather.
 */
@TargetApi(11)
public class AppWidgetAgendaTodayView extends AppWidgetAgendaView {
    public AppWidgetAgendaTodayView() {
        super(R.layout.app_widget_agenda_layout_type3_v11, AppWidgetAgendaTodayProviderExtended.class, 1, 41, 9, 13);
    }

    @Override
    public void setEmptyWeather(Context context, RemoteViews rv, AppWidgetAgendaResourceFactory.AppWidgetAgendaResource resource, int themeType) {
        rv.setImageViewResource(R.id.widget_weather_nodata, ConvertTextToImage.getIconResource(context, themeType, 55));
        rv.setViewVisibility(R.id.widget_weather_nodata, View.VISIBLE);
        rv.setViewVisibility(R.id.widget_weather_data, View.GONE);
    }
}
