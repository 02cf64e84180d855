/*
 * Draws the header of the list-capable agenda widgets onto a RemoteViews: theme-coloured icons,
 * today's day and weekday, a background tinted at the saved transparency, and click intents for
 * settings, new event and the calendar. The six constructor values fix layout, owning provider,
 * day span and icon ids; the public no-argument constructor gives the 4x5 set, and subclasses pass
 * their own. With no weather for today, every weather view is hidden here; the today view
 * overrides that case to show an image instead.
 */
package net.daum.android.solcalendar.appwidget.agenda.v11;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.EditCalendarEventActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.AppWidgetConfigurationActivity;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.agenda.data.AppWidgetAgendaResourceFactory;
import net.daum.android.solcalendar.util.PreferenceUtils;

/**
 * The 4x5 agenda widget for list-capable hosts: 14 days. The simple and today views reuse it with
 * their own layout, provider, day span and icons.
 */
@TargetApi(11)
public class AppWidgetAgendaView extends AppWidgetAgendaViewAbstract {
    /**
     * Set once by the constructor and read through the getters and applyTheme; subclasses choose
     * them only through the protected constructor.
     */
    private final int mLayout;
    private final Class mProviderClass;
    private final int mAfterDay;
    private final int mWeatherIcon;
    private final int mSettingIcon;
    private final int mWriteIcon;

    public AppWidgetAgendaView() {
        // The simple view keeps the 14-day span but changes layout, provider and icons; the today
        // view shows 1 day.
        this(R.layout.app_widget_agenda_layout_type1_v11, AppWidgetAgendaProviderV11Extended.class, 14, 40, 10, 14);
    }

    protected AppWidgetAgendaView(int layout, Class providerClass, int afterDay, int weatherIcon, int settingIcon, int writeIcon) {
        mLayout = layout;
        mProviderClass = providerClass;
        mAfterDay = afterDay;
        mWeatherIcon = weatherIcon;
        mSettingIcon = settingIcon;
        mWriteIcon = writeIcon;
    }

    @Override
    public int getLayout() {
        return mLayout;
    }

    @Override
    public Class getProviderClass() {
        return mProviderClass;
    }

    @Override
    public int getAfterDay() {
        return mAfterDay;
    }

    @Override
    public int getWeatherIcon() {
        return mWeatherIcon;
    }

    /**
     * Theme icons, today's date, the background in the theme colour at the saved transparency, and
     * the setting, write and day buttons.
     */
    @Override
    public void applyTheme(Context context, int appWidgetId, RemoteViews rv, int themeType) {
        // One timestamp feeds both the day number and the weekday bitmaps, so they always show the
        // same day.
        long now = System.currentTimeMillis();
        rv.setImageViewResource(R.id.agenda_setting, ConvertTextToImage.convertImageToImageId(context, themeType, mSettingIcon));
        rv.setImageViewResource(R.id.agenda_write, ConvertTextToImage.convertImageToImageId(context, themeType, mWriteIcon));
        rv.setImageViewResource(R.id.widget_agenda_degree_icon, ConvertTextToImage.convertImageToImageId(context, themeType, 29));
        rv.setImageViewBitmap(R.id.widget_agenda_day, ConvertTextToImage.convertNumberToBitmap(context, themeType, now, 5, 6));
        rv.setImageViewBitmap(R.id.widget_agenda_date, ConvertTextToImage.convertTextToBitmap(context, themeType, now, "E", 5));

        SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
        // The saved value p becomes p*255/100 with integer division: the default 40 gives
        // 10200/100 = 102, and 100 gives 255.
        int alpha = prefs.getInt("app_widget_progress_transparency", 40) * 255 / 100;
        int color = context.getResources().getColor(ConvertTextToImage.getBackgroundColor(themeType));
        // Only the theme colour's red, green and blue are kept; its own alpha is replaced by the
        // computed one.
        rv.setInt(R.id.main_layout, "setBackgroundColor", Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));

        Intent setting = new Intent(context, AppWidgetConfigurationActivity.class);
        // All three PendingIntents use request code 0, so an action unique to each widget keeps
        // FLAG_UPDATE_CURRENT from overwriting another widget's settings intent.
        setting.setAction("setting" + appWidgetId);
        setting.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        rv.setOnClickPendingIntent(R.id.agenda_setting, PendingIntent.getActivity(context, 0, setting, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent write = EditCalendarEventActivity.newLaunchIntentClearTask(context, -1L, -1L, -1L);
        rv.setOnClickPendingIntent(R.id.agenda_write, PendingIntent.getActivity(context, 0, write, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent day = new Intent(context, CalendarActivity.class);
        // Opening the calendar clears its existing task, so the tap always starts from
        // CalendarActivity.
        day.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The same per-widget action trick separates each widget's calendar intent.
        day.setAction("main" + appWidgetId);
        rv.setOnClickPendingIntent(R.id.widget_agenda_day, PendingIntent.getActivity(context, 0, day, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** No weather for today: the weather views are hidden. */
    @Override
    public void setEmptyWeather(Context context, RemoteViews rv, AppWidgetAgendaResourceFactory.AppWidgetAgendaResource resource, int themeType) {
        // All five weather views are hidden, including the no-data image the today view shows
        // instead.
        rv.setViewVisibility(R.id.widget_agenda_whether, View.GONE);
        rv.setViewVisibility(R.id.widget_agenda_degree_layout, View.GONE);
        rv.setViewVisibility(R.id.widget_agenda_zone, View.GONE);
        rv.setViewVisibility(R.id.widget_weather_nodata, View.GONE);
        rv.setViewVisibility(R.id.widget_weather_data, View.GONE);
    }
}
