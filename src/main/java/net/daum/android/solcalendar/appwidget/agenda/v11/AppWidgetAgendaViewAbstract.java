/*
 * Builds and pushes the RemoteViews for agenda home-screen widgets; subclasses supply the layout,
 * theme, weather icon, day range and provider. refleshView stores the context and widget ids and
 * draws every widget at once with a progress spinner in place of weather. It then starts a weather
 * load whose listener calls updateView again with the loaded cache. updateView fills the weather
 * area, binds the event list to AppWidgetAgendaService through a per-widget adapter intent, wires
 * the click intents and hands the result to AppWidgetManager.
 */
package net.daum.android.solcalendar.appwidget.agenda.v11;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import net.daum.android.solcalendar.EditCalendarEventActivity;
import net.daum.android.solcalendar.EventInfoActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.ConvertTextToImageHelper;
import net.daum.android.solcalendar.appwidget.agenda.data.AgendaModelSet;
import net.daum.android.solcalendar.appwidget.agenda.data.AppWidgetAgendaResourceFactory;
import net.daum.android.solcalendar.common.IntentActions;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherLoader;
import net.daum.android.solcalendar.weather.WeatherModel;

public abstract class AppWidgetAgendaViewAbstract {
    /**
     * Set by refleshView; updateView dereferences this and mAppWidgetIds, so calling it first
     * throws NullPointerException, which the callers catch.
     */
    private Context mContext;
    /**
     * Created once by initWeather and then kept, so it stays built on the context from the first
     * refleshView.
     */
    private WeatherLoader mWeatherloader;
    private int[] mAppWidgetIds;

    /**
     * Matches by substring of the provider's class name, testing the three providers in order so
     * the first match wins; an unmatched name returns null.
     */
    public static AppWidgetAgendaViewAbstract getView(String provider) {
        AppWidgetAgendaViewAbstract widget = null;

        DebugUtils.i("widget", "provider = " + provider);
        DebugUtils.i("widget", "example = " + AppWidgetAgendaProviderV11Extended.class.getCanonicalName());
        if (provider.contains(AppWidgetAgendaProviderV11Extended.class.getCanonicalName()))
            widget = new AppWidgetAgendaView();
        else if (provider.contains(AppWidgetAgendaSimpleProviderExtended.class.getCanonicalName()))
            widget = new AppWidgetAgendaSimpleView();
        else if (provider.contains(AppWidgetAgendaTodayProviderExtended.class.getCanonicalName()))
            widget = new AppWidgetAgendaTodayView();
        return widget;
    }

    /**
     * appWidgetIds needs at least one id, since the first is logged. The null-cache draw comes
     * first so widgets show the spinner while weather loads. mContext must be stored before
     * initWeather builds the loader from it, and load(false) asks for weather without forcing a
     * reload.
     */
    public void refleshView(Context context, int[] appWidgetIds) {
        DebugUtils.d(AppWidgetAgendaService.class.getSimpleName(), "onprovider id=" + appWidgetIds[0]);
        mContext = context;
        mAppWidgetIds = appWidgetIds;
        try {
            updateView(null);
        } catch (NullPointerException ex) {
            DebugUtils.e("widget", ex.getMessage(), ex.getMessage());
        }
        initWeather();

        mWeatherloader.load(false);
    }

    /**
     * A null cache means weather is still loading: the spinner shows and both the weather-data and
     * no-data panels are hidden. With a cache, the entry for the current time is looked up; a
     * missing entry is handed to setEmptyWeather, otherwise temperature, icon and city are shown.
     */
    public void updateView(WeatherCache cache) throws NullPointerException {
        // Build the widget update
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        DebugUtils.d(AppWidgetAgendaService.class.getSimpleName(), " appWidgetIds.length=" + mAppWidgetIds.length);
        for (int j = 0; j < mAppWidgetIds.length; j++) {
            DebugUtils.d(AppWidgetAgendaService.class.getSimpleName(), " appWidgetIds[" + j + "]=" + mAppWidgetIds[j]);

            int themeType = ConvertTextToImage.getWidgetThemeType(mContext, mAppWidgetIds[j]);
            // The current instant in the app's configured timezone; this millisecond value is the
            // key for the weather cache lookup.
            long currentTime= TimeUtils.getTimeWithTimezone(mContext, System.currentTimeMillis()).getTimeInMillis();
            AppWidgetAgendaResourceFactory.AppWidgetAgendaResource mResourceFactory =  AppWidgetAgendaResourceFactory.createMonthlyWidgetResource(themeType);

            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                    getLayout());
            if (cache != null) {
                WeatherModel model = cache.get(currentTime);
                String weatherUnitType =PreferenceUtils.getWeatherDisplayType(mContext);
                remoteViews.setViewVisibility(R.id.progress_bar, View.GONE);
                if (model != null) {
                    // The stored temperature is converted to the unit chosen in preferences and
                    // shown as a whole number.
                    String temp = Integer.toString(CommonUtils.convertTemperatureType(weatherUnitType, model.temp));
                    if (remoteViews != null) {
                        remoteViews.setTextViewText(R.id.widget_agenda_degree, temp);
                        remoteViews.setTextColor(R.id.widget_agenda_degree, mResourceFactory.getDefaultTextColor());
                        // The bitmap combines the subclass's base weather icon, resolved for this
                        // theme, with the model's weather type.
                        Bitmap wIcon= WeatherHelper.getInstance().getBitmap(mContext,
                                ConvertTextToImageHelper.getInstance().getIconResource(mContext, themeType, getWeatherIcon()), model.type);
                        remoteViews.setImageViewBitmap(R.id.widget_agenda_whether,wIcon);
                        remoteViews.setTextViewText(R.id.widget_agenda_zone, cache.getCity());
                        remoteViews.setTextColor(R.id.widget_agenda_zone, mResourceFactory.getDefaultTextColor());
                        remoteViews.setViewVisibility(R.id.widget_agenda_zone, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_agenda_degree, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_agenda_whether, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_agenda_degree_icon, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_agenda_whether, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_agenda_degree_layout, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_weather_nodata, View.GONE);
                        remoteViews.setViewVisibility(R.id.widget_weather_data, View.VISIBLE);
                    }
                } else {
                    setEmptyWeather(mContext, remoteViews, mResourceFactory, themeType);
                }
            } else {
                remoteViews.setViewVisibility(R.id.progress_bar, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_agenda_whether, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_agenda_degree_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_agenda_zone, View.INVISIBLE);

                remoteViews.setViewVisibility(R.id.widget_weather_nodata, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_weather_data, View.GONE);
            }
            addClickEventForWeather(mContext, mAppWidgetIds[j], remoteViews);
            Intent intent1 = new Intent(mContext, AppWidgetAgendaService.class);
            savePreference(mContext, true, mAppWidgetIds[j]);
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetIds[j]);
            intent1.putExtra("customExtras", getAfterDay());
            intent1.putExtra("customInfo", getLayout());
            // Extras are ignored when intents are compared, so encoding the whole intent into its
            // data URI keeps each widget's adapter intent distinct and stops widgets from sharing
            // one list factory.
            intent1.setData(Uri.parse(intent1.toUri(Intent.URI_INTENT_SCHEME)));
            // Asks the host to reload this widget's list rows along with the redraw.
            appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetIds[j], R.id.agenda_list);
            applyTheme(mContext, mAppWidgetIds[j], remoteViews, themeType);
            remoteViews.setRemoteAdapter(mAppWidgetIds[j], R.id.agenda_list,
                    intent1);
            // A list host ignores the rows' own clicks: a tapped row fills its details intent into this one.
            remoteViews.setPendingIntentTemplate(R.id.agenda_list, PendingIntent.getActivity(mContext, 0,
                    new Intent(mContext, EventInfoActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            mResourceFactory = AppWidgetAgendaResourceFactory.createMonthlyWidgetResource(themeType);
            remoteViews.setEmptyView(R.id.agenda_list, R.id.empty_view);
            remoteViews.setTextColor(R.id.empty_view, mResourceFactory.getDefaultTextColor());

            // Tapping the empty placeholder opens the event editor with -1 for its three numeric
            // arguments.
            Intent onMainViewClickIntent = EditCalendarEventActivity.newLaunchIntentClearTask(mContext, -1L, -1L, -1L);
            // Equal intents with request code 0 map to one PendingIntent, which
            // FLAG_UPDATE_CURRENT would overwrite; the widget id plus a random number gives every
            // update its own.
            onMainViewClickIntent.setAction("nodata_click" + mAppWidgetIds[j] + Math.random());
            PendingIntent callMainViewPendingIntent = PendingIntent.getActivity(mContext, 0, onMainViewClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.empty_view, callMainViewPendingIntent);
            appWidgetManager.updateAppWidget(mAppWidgetIds[j], remoteViews);
        }

    }

    /**
     * Tapping the weather icon sends a broadcast to the subclass's provider carrying the widget id
     * and weather type 1.
     */
    private void addClickEventForWeather(Context context, int appWidgetId, RemoteViews rv) {
        Intent onWeatherIntent = new Intent(context, getProviderClass());
        // Appending the widget id keeps each widget's broadcast PendingIntent distinct, since all
        // of them use request code 0.
        onWeatherIntent.setAction(IntentActions.APP_WIDGET_AGENDA_WEATHEAR + appWidgetId);
        onWeatherIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // 1 requests a weather reload
        onWeatherIntent.putExtra(AgendaModelSet.EXTRA_WEATHER_TYPE, 1);

        PendingIntent callWeatherViewPendingIntent = PendingIntent.getBroadcast(context, 0, onWeatherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_agenda_whether, callWeatherViewPendingIntent);
    }

    /**
     * Only the first call creates the loader and listener. Each load result redraws all stored
     * widget ids, and a NullPointerException from the redraw is logged rather than propagated.
     */
    public void initWeather() {
        if (mWeatherloader == null) {
            mWeatherloader = new WeatherLoader(mContext);
            mWeatherloader.setOnWeatherListener(new WeatherLoader.OnWeatherListener() {

                @Override
                public void onWeatherLoaded(WeatherCache cache) {
                    try {
                        updateView(cache);
                    } catch (NullPointerException ex) {
                        DebugUtils.e("widget", ex.getMessage(), ex.getMessage());
                    }
                }
            });
        }
    }


    /**
     * commit writes synchronously, so the flag is stored before updateView binds the list.
     */
    public void savePreference(Context context, boolean isUpdate, int appWidgetId) {
        SharedPreferences sharedPreference = getSharedPreference(context, appWidgetId);
        SharedPreferences.Editor edit = sharedPreference.edit();
        edit.putBoolean("app_widget_update", isUpdate);
        edit.commit();
    }

    public SharedPreferences getSharedPreference(Context context, int appWidgetId) {
        return PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
    }

    /**
     * Used both to inflate the RemoteViews and as the customInfo extra of the list intent.
     */
    public abstract int getLayout();

    public abstract Class getProviderClass();

    /**
     * Called once per widget, after the weather area is filled and before the list adapter is
     * attached.
     */
    public abstract void applyTheme(Context context, int appWidgetId, RemoteViews rv, int themeType);

    public abstract int getAfterDay();

    public abstract int getWeatherIcon();

    public abstract void setEmptyWeather(Context context, RemoteViews rv, AppWidgetAgendaResourceFactory.AppWidgetAgendaResource mResourceFactory, int themeType);

    /**
     * Refreshes one widget by wrapping its id in a one-element array, which meets refleshView's
     * need for a non-empty array.
     */
    public void refleshWeather(Context context, int appWidgetId) {

        int[] appWidgetIds = new int[1];
        appWidgetIds[0] = appWidgetId;
        refleshView(context, appWidgetIds);
    }
}
