/*
 * Renders one page of agenda rows into the RemoteViews of every widget id it holds, and pushes the
 * result through AppWidgetManager. onCreate must run first, because it builds the AgendaModelSet
 * that every other method reads. onDataSetChanged starts a load with loadListener. When that
 * listener's notifyData fires, header rows are inserted at page starts and page 0 is drawn. Each
 * arrow click broadcasts the target page, the weather fields and the full event list to
 * getProviderClass(), so the receiver can redraw another page. Subclasses supply the theme, the
 * weather view, the arrow icons and that provider class.
 */
package net.daum.android.solcalendar.appwidget.agenda;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.EditCalendarEventActivity;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.AppWidgetConfigurationActivity;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.agenda.data.AgendaModelSet;
import net.daum.android.solcalendar.appwidget.agenda.data.AppWidgetAgendaResourceFactory;
import net.daum.android.solcalendar.common.IntentActions;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.AgendaModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherModel;

public abstract class AppWidgetAgendaViewAbstract {

    public static final String dodolLauncher = "com.campmobile.launcher";
    public static final String goLauncher = "com.gau.go.launcher";
    public static final String nobalauncher = "com.teslacoilsw.launcher";

    protected Context mContext;
    /**
     * Always an array, so the single-id and multi-id constructors share one rendering loop that
     * updates each widget in turn.
     */
    private int[] mAppWidgetId;
    /**
     * Rows per page, used both as the page stride and as the divisor for maxPaging; setViewSize
     * replaces the default of 30.
     */
    private int mCount = 30;

    private int visible = 4;
    private int mLayout;

    /**
     * Zero-based index of the last page, recomputed on every render. It is -1 when there are no
     * rows.
     */
    private int maxPaging;
    /**
     * Guards onDataSetChanged: it is set when a load starts and cleared only after
     * notifyAppWidgetViewDataChanged has updated every widget.
     */
    private boolean mIsLoading = false;

    protected AgendaModelSet mAgendas;
    private WeatherCache mWeatherCache;
    private Class<AppWidgetAgendaProviderAbstract> mProviderClass = null;

    protected String weatherCity;
    protected String weatherTemp;
    protected int weatherType;

    /**
     * Negative markers stored in weatherType by setWeatherCache when today has no forecast to
     * show.
     */
    protected final int WEATHER_NO_LISTEN = -1;
    protected final int WEATHER_LISTEN_BUT_NO_DATA = -2;

    protected float mCornerRadius;

    /**
     * Default callback for AgendaModelSet loads; setLoadListener can swap it before
     * onDataSetChanged passes it on.
     */
    private AgendaModelSet.NotificationDataLoadListener loadListener = new AgendaModelSet.NotificationDataLoadListener() {
        private AgendaModelSet.NotificationDataLoadListener mServiceListener;

        // Fixes up the page headers before drawing, so the first rendered page already starts with
        // a header row.
        public void notifyData() {
            addTitleViewForPaging();
            notifyAppWidgetViewDataChanged(0);
        }

    };

    public AgendaModelSet.NotificationDataLoadListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(AgendaModelSet.NotificationDataLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Wraps the single id into a one-element array; 15 dip is converted to pixels for the current
     * screen density.
     */
    public AppWidgetAgendaViewAbstract(Context context,
                                       int appWidgetId) {
        mContext = context;
        mAppWidgetId = new int[1];
        mAppWidgetId[0] = appWidgetId;
        mCornerRadius = CommonUtils.convertDipToPixels(context, 15);        // 타일 모서리 둥근 정도


    }

    public AppWidgetAgendaViewAbstract(Context context,
                                       int[] appWidgetId) {
        mContext = context;
        mAppWidgetId = appWidgetId;
        mCornerRadius = CommonUtils.convertDipToPixels(context, 15);        // 타일 모서리 둥근 정도

    }

    public void setLayout(int mLayout) {
        this.mLayout = mLayout;
    }

    /**
     * Must be called before setAfterDay, onDataSetChanged, setDataSet or any render, all of which
     * dereference mAgendas.
     */
    public void onCreate() {
        mAgendas = new AgendaModelSet(this.mContext);
        initSetting();
    }

    public void setAfterDay(int afterDay) {
        mAgendas.setAfterDay(afterDay);
    }

    /**
     * Clears the model set but keeps the object, so a later onDataSetChanged still works without
     * another onCreate.
     */
    public void onDestroy() {
        mAgendas.clear();
    }

    abstract public void initSetting();

    /**
     * Starts an asynchronous load; both listeners go to AgendaModelSet, and loadListener triggers
     * the redraw.
     */
    public void onDataSetChanged(AgendaModelSet.NotificationDataLoadListener serviceListener) {

        DebugUtils.d(AgendaModelSet.TAG, "onDataSetChanged");

        // A call that arrives while a load is still pending is dropped rather than queued.
        if (mIsLoading) {
        } else {
            mIsLoading = true;
            mAgendas.setEvent(mContext, loadListener, serviceListener);

        }
    }

    /**
     * Loads events handed in directly, for example the list carried by an arrow click, instead of
     * querying again.
     */
    public void setDataSet(Context context, ArrayList<AbstractEventModel> eventSet) {
        mAgendas.setEvent(context, eventSet);
    }

    public void setViewSize(int count) {
        mCount = count;
    }

    public void addTitleViewForPaging() {
        DebugUtils.d(AgendaModelSet.TAG, "size=" + mAgendas.getEventSize() + " | mcount=" + mCount);

        // The loop visits only the first row of each page, at positions 0, mCount, 2*mCount and so
        // on. The size is re-read each pass, so an inserted header pushes later page starts along.
        // Example: mCount 5 with 12 rows visits 0, 5 and 10; if row 5 is not type 0, a header is
        // inserted there, the size becomes 13, and the next check is at 10.
        int paging = 0;
        // 각 페이지의 첫 줄을 확인한다
        for (int position = 0; position < mAgendas.getEventSize(); position = mCount
                * paging) {

            // Type 0 is treated as a row that can already open a page; any other type gets a copy
            // inserted ahead of it, built from its julianDay.
            if (mAgendas.getItemViewType(position) != 0) {

                // 이상 타입 일때 (날짜인 newDay) newDay 타입을 넣어준다
                if (mAgendas.getEvent(position) == null) {
                    // A missing event ends the whole pass, so later pages are left unchecked.
                    return;
                }
                mAgendas.addEvent(position, new AgendaModel(mAgendas.getEvent(position)
                        .julianDay, null, false, false, false, null));
            }
            paging++;
        }
    }

    public void notifyAppWidgetViewDataChanged(int paging) {

        // Converts the row count into a last-page index. Example with mCount 30: 30 rows give 0,
        // 31 rows give 1, and 0 rows give -1.
        if (mAgendas.getEventSize() % mCount == 0) {
            maxPaging = (mAgendas.getEventSize() / mCount) - 1;
        } else {
            maxPaging = (mAgendas.getEventSize() / mCount);
        }

        AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);

        // Only negative pages are clamped; a page past maxPaging draws no rows.
        if (paging < 0) {
            paging = 0;
        }

        for (int i = 0; i < mAppWidgetId.length; i++) {
            RemoteViews updateViews = new RemoteViews(mContext.getPackageName(), mLayout);
            // Each widget gets a fresh RemoteViews with its list emptied, so rows from an earlier
            // page never pile up.
            updateViews.removeAllViews(R.id.agenda_list);
            int themeType = ConvertTextToImage.getWidgetThemeType(mContext,
                    mAppWidgetId[i]);
            AppWidgetAgendaResourceFactory.AppWidgetAgendaResource resourceFactory =
                    AppWidgetAgendaResourceFactory.createMonthlyWidgetResource(themeType);

            // With no rows, the empty view is shown and opens the event editor through a back
            // stack built from its parent activities.
            if (mAgendas.getEventSize() == 0) {
                updateViews.setViewVisibility(R.id.empty_view, View.VISIBLE);
                updateViews.setViewVisibility(R.id.agenda_list, View.GONE);
                Intent noDataIntent = EditCalendarEventActivity.newLaunchIntentClearTask(mContext, -1, -1, -1);
                // The random suffix makes this Intent differ from every earlier one, so
                // FLAG_UPDATE_CURRENT creates a new PendingIntent instead of reusing an old one.
                noDataIntent.setAction("nodata_click" + Math.random());
                noDataIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent onNoDataClickPendingIntent = TaskStackBuilder
                        .create(mContext).addParentStack(EditCalendarEventActivity.class)
                        .addNextIntent(noDataIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                updateViews.setOnClickPendingIntent(R.id.empty_view, onNoDataClickPendingIntent);

            } else {
                updateViews.setViewVisibility(R.id.agenda_list, View.VISIBLE);
                updateViews.setViewVisibility(R.id.empty_view, View.GONE);
            }

            // Row range for this page is [paging*mCount, (paging+1)*mCount), cut off at the row
            // count. position4Paging is the row's index within the page.
            int position = paging * mCount;
            int position4Paging = 0;

            while (position < (mCount * (paging + 1))
                    && position < mAgendas.getEventSize()) {
                RemoteViews subView = mAgendas.getRowAt(mContext, resourceFactory, position, visible,
                        position4Paging);

                updateViews.addView(R.id.agenda_list, subView);

                position++;
                position4Paging++;
            }

            // Theme and click handlers are applied after the rows, and all of them before
            // updateAppWidget, which pushes the finished views in one call.
            applyTheme(mContext, mAppWidgetId[i], themeType, updateViews);
            addSettingClickIntent(mContext, mAppWidgetId[i], updateViews);
            addWriteClickIntent(mContext, mAppWidgetId[i], updateViews);
            addDayClickIntent(mContext, mAppWidgetId[i], updateViews);
            addClickEventForWeather(mContext, mAppWidgetId[i], updateViews);

            notifyWeatherView(mContext, mAppWidgetId[i], themeType, updateViews);
            setPaging(paging, mAppWidgetId[i], themeType, updateViews);

            mgr.updateAppWidget(mAppWidgetId[i], updateViews);
        }
        // Cleared only after every widget id has been updated, which reopens onDataSetChanged.
        mIsLoading = false;
    }

    abstract public void notifyWeatherView(Context context, int appWidgetId, int themeType, RemoteViews updateViews);

    abstract public void applyTheme(Context context, int appWidgetId, int themeType, RemoteViews updateViews);

    /**
     * The widget id in the action keeps each widget's PendingIntent apart. They all share request
     * code 0, and extras alone don't distinguish PendingIntents, so without it one widget's
     * EXTRA_APPWIDGET_ID would overwrite another's.
     */
    public void addSettingClickIntent(Context context, int appWidgetId, RemoteViews updateViews) {
        Intent onSettingClickIntent = new Intent(context, AppWidgetConfigurationActivity.class);

        // 위젯 Id를 가지고 click intent create
        onSettingClickIntent.setAction("setting" + appWidgetId);
        onSettingClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent callSettingViewPendingIntent = PendingIntent.getActivity(
                context, 0, onSettingClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.agenda_setting,
                callSettingViewPendingIntent);
    }

    public void addWriteClickIntent(Context context, int appWidget, RemoteViews updateViews) {
        Intent onWriteClickIntent = EditCalendarEventActivity.newLaunchIntentClearTask(context, -1, -1, -1);
        // setFlags replaces every flag already on the Intent, so only FLAG_ACTIVITY_SINGLE_TOP
        // remains here.
        onWriteClickIntent
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent onWriteClickPendingIntent = PendingIntent.getActivity(
                context, 0, onWriteClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.agenda_write, onWriteClickPendingIntent);
    }

    /**
     * Opens the main calendar in a new task that replaces any existing one; the per-widget action
     * keeps each widget's PendingIntent separate.
     */
    public void addDayClickIntent(Context context, int appWidgetId, RemoteViews updateViews) {
        Intent onMainViewClickIntent = new Intent(context, CalendarActivity.class);
        onMainViewClickIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        onMainViewClickIntent.setAction("main" + appWidgetId);
        PendingIntent callMainViewPendingIntent = PendingIntent
                .getActivity(context, 0, onMainViewClickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_agenda_day, callMainViewPendingIntent);
    }

    abstract public Class getProviderClass();

    /**
     * Sends a broadcast back to the subclass's provider, with the widget id in both the action and
     * the extras, and weather type 1.
     */
    public void addClickEventForWeather(Context context, int widgetId, RemoteViews updateViews) {
        Intent onWeatherIntent = new Intent(context, getProviderClass());
        onWeatherIntent.setAction(IntentActions.APP_WIDGET_AGENDA_WEATHEAR + widgetId);
        onWeatherIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        onWeatherIntent.putExtra(AgendaModelSet.EXTRA_WEATHER_TYPE, 1);

        PendingIntent callWeatherViewPendingIntent = PendingIntent.getBroadcast(
                context, 0, onWeatherIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.widget_agenda_whether, callWeatherViewPendingIntent);
    }

    public WeatherCache getWeatherCache() {
        return mWeatherCache;
    }

    /**
     * Keeps the cache and copies today's entry into the weather fields that notifyWeatherView and
     * the arrow intents read.
     */
    public void setWeatherCache(WeatherCache weatherCache) {
        mWeatherCache = weatherCache;

        /**
         * 오늘 날짜만 설정한다.
         * */
        long dateTime = TimeUtils.getTimeWithTimezone(mContext, System.currentTimeMillis()).getTimeInMillis();
        if(weatherCache != null) {
            // The lookup key is the current time adjusted by TimeUtils for the time zone.
            WeatherModel temp = weatherCache.get(dateTime);
            if (temp != null) {
                // The temperature is converted to the unit chosen in preferences, then stored as
                // text.
                weatherCity = weatherCache.getCity();
                String weatherUnitType = PreferenceUtils.getWeatherDisplayType(mContext);
                this.weatherTemp = Integer.toString(CommonUtils.convertTemperatureType(weatherUnitType, temp.temp));
                this.weatherType = temp.type;
                return;
            }
        }

        // Only weatherType changes on these paths, so weatherCity and weatherTemp keep whatever
        // values they held before.
        if (weatherCache != null) {
            /** ◆날씨 API 요청 후 cache 를 만들었으나, 데이터가 없는 상태 */
            this.weatherType = WEATHER_LISTEN_BUT_NO_DATA;
        } else {
            /** ◆날씨 API 요청 전 cache 를 만들지 않은 상태 */
            this.weatherType = WEATHER_NO_LISTEN;
        }

    }

    /**
     * Sets the weather fields directly, for example from values carried by an arrow click, without
     * consulting a cache.
     */
    public void setWeatherInfo(int type, String temp, String city){
        weatherType = type;
        weatherCity = city;
        weatherTemp = temp;
    }

    /**
     * Reads maxPaging, so it must run after notifyAppWidgetViewDataChanged has recomputed it.
     */
    public void setPaging(int paging, int widgetId, int themeType, RemoteViews updateViews) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
        // A single page (0) or no rows (-1) hides both arrows.
        if (maxPaging <= 0) {
            updateViews.setViewVisibility(R.id.widget_agenda_arrow_up, View.GONE);
            updateViews.setViewVisibility(R.id.widget_agenda_arrow_down, View.GONE);

        } else {
            // The last page is checked first, so when maxPaging is above 0 only one branch
            // applies. Example with maxPaging 2: page 0 disables up, page 2 disables down, page 1
            // enables both.
            if (paging == maxPaging) {
                updateViews.setImageViewResource(R.id.widget_agenda_arrow_up, getPrevIcon(themeType));
                updateViews.setImageViewResource(R.id.widget_agenda_arrow_down, getNextDisableIcon(themeType));
            } else if (paging == 0) {
                updateViews.setImageViewResource(R.id.widget_agenda_arrow_up, getPrevDisableIcon(themeType));
                updateViews.setImageViewResource(R.id.widget_agenda_arrow_down, getNextIcon(themeType));
            } else {
                updateViews.setImageViewResource(R.id.widget_agenda_arrow_up, getPrevIcon(themeType));
                updateViews.setImageViewResource(R.id.widget_agenda_arrow_down, getNextIcon(themeType));
            }
            long dateTime = TimeUtils.getTimeWithTimezone(mContext, System.currentTimeMillis()).getTimeInMillis();

            updateViews.setViewVisibility(R.id.widget_agenda_arrow_up, View.VISIBLE);
            updateViews.setViewVisibility(R.id.widget_agenda_arrow_down, View.VISIBLE);

            Intent onClickIntentUp = new Intent(mContext,
                    getProviderClass());
            // Both arrow intents use request code 0, so the random action suffix keeps the up and
            // down PendingIntents separate and stops one from overwriting the other's extras.
            onClickIntentUp.setAction(IntentActions.APP_WIDGET_AGENDA_ARROW_UP_CLICK + Math.random());

            onClickIntentUp.putExtra(AgendaModelSet.WIDGET_ID, widgetId);
            onClickIntentUp.putExtra(AgendaModelSet.WEATHER_TYPE, weatherType);
            onClickIntentUp.putExtra(AgendaModelSet.WEATHER_TEMP, weatherTemp);
            onClickIntentUp.putExtra(AgendaModelSet.WEATHER_CITY, weatherCity);
            // The whole event list travels with the click, so the receiver can redraw the target
            // page without reloading the data.
            onClickIntentUp.putParcelableArrayListExtra(AgendaModelSet.EVENT_SET, mAgendas.getEvent());

            // The target page is clamped to 0; on the first page, up just redraws page 0.
            onClickIntentUp.putExtra(AgendaModelSet.WIDGET_PAING, (paging - 1) < 0 ? 0 : (paging - 1));
            PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(
                    mContext, 0, onClickIntentUp, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.widget_agenda_arrow_up,
                    onClickPendingIntent);

            Intent onClickIntentDown = new Intent(mContext, getProviderClass());
            onClickIntentDown.setAction(IntentActions.APP_WIDGET_AGENDA_ARROW_DOWN_CLICK + Math.random());
            onClickIntentDown.putExtra(AgendaModelSet.WIDGET_ID, widgetId);
            onClickIntentDown.putExtra(AgendaModelSet.WEATHER_TYPE, weatherType);
            onClickIntentDown.putExtra(AgendaModelSet.WEATHER_TEMP, weatherTemp);
            onClickIntentDown.putExtra(AgendaModelSet.WEATHER_CITY, weatherCity);
            // The target page is capped at maxPaging. Example with maxPaging 2 on page 2: down
            // sends 2 and up sends 1.
            onClickIntentDown.putExtra(AgendaModelSet.WIDGET_PAING, (paging + 1) > maxPaging ? maxPaging : (paging + 1));
            onClickIntentDown.putParcelableArrayListExtra(AgendaModelSet.EVENT_SET, mAgendas.getEvent());

            PendingIntent onClickPendingIntentDown = PendingIntent.getBroadcast(mContext, 0, onClickIntentDown, PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.widget_agenda_arrow_down,
                    onClickPendingIntentDown);
        }
    }

    /**
     * Writes bmp as a PNG named bgfilename in the app's private files directory, replacing any
     * earlier file with that name.
     */
    public void saveBitmapToURI(Context context, Bitmap bmp, String bgfilename) {
        FileOutputStream outStream = null;
        try {

            File bgfilefile = new File(context.getFilesDir(), bgfilename);

            if (bgfilefile.exists()) {
                context.deleteFile(bgfilename);
            }

            // MODE_WORLD_READABLE opens the file so that other apps can read it.
            outStream = context.openFileOutput(bgfilename, Context.MODE_WORLD_READABLE);

            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);

        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal that the file was not written.
            DebugUtils.e("widget", e);
        } finally {
            // The stream is flushed and closed even after a failed compress. If openFileOutput
            // failed, outStream is still null and there is nothing to close.
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    abstract public int getNextDisableIcon(int themeType);

    abstract public int getNextIcon(int themeType);

    abstract public int getPrevDisableIcon(int themeType);

    abstract public int getPrevIcon(int themeType);
}
