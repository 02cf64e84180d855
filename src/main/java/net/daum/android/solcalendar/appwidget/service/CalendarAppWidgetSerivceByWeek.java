/*
 * Renders each home-screen week widget as a bitmap and pushes it to the launcher through
 * RemoteViews. Each accepted start intent records the widget ids and cell counts, computes the
 * pixel size, then starts an asynchronous event load for the current week and, if no weather
 * result has arrived within the last hour, a weather load. mRequestType holds one bit per
 * outstanding load. Each completion clears its bit in setRequestFinished, and the widgets are
 * redrawn once more when the last bit clears. The widget id list, cell counts and computed sizes
 * are shared between onStartCommand and the load callbacks.
 */
package net.daum.android.solcalendar.appwidget.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.EventLoader;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.AppWidgetConfigurationActivity;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.WeeklyWidgetResourceFactory;
import net.daum.android.solcalendar.appwidget.WeeklyWidgetView;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherLoader;

public class CalendarAppWidgetSerivceByWeek extends Service {
    private static final String TAG = "CalendarAppWidgetSerivceByWeek";
    private static final boolean DEBUG = false;

    
    /**
     * Bit flags tracking which loads are still outstanding: WEATHER is 1, EVENTS is 2 and ALL is
     * 3, so clearing EVENTS from ALL leaves 3 & ~2 = 1, meaning only weather is pending.
     */
    public interface RequestType {
        public int WEATHER = 1 << 0;
        public int EVENTS = 1 << 1;
        public int ALL = WEATHER | EVENTS;
    }

    /**
     * A weather reload happens only when more than this long has passed since the last weather
     * result.
     */
    private static final long ELAPSEDTIME_AFTER_LAST_REQUESTED = 1000 * 60 * 60; // 1 hour
    /**
     * Window in milliseconds within which a repeated PROVIDER_CHANGED broadcast is dropped.
     */
    private static final int UPDATE_INTERVAL = 1000 * 5;
    
    /**
     * Wall-clock time of the last accepted intent, compared against UPDATE_INTERVAL.
     */
    private long mUpdateRequestedTime = 0;

    /**
     * Null until the first accepted intent. After that it is reset to now each time weather
     * finishes loading, so it measures the age of the weather data.
     */
    private Time mLastRequestedTime;
    private Time mCurrentTime = new Time();
    private EventLoader mEventLoader;
    private WeatherLoader mWeatherLoader;
    private int mRequestType;
    private ArrayList<Integer> mAppWidgetIds;
    private int mFirstDayOfWeek = Calendar.SUNDAY;
    /**
     * Widget size in launcher cells, read from the start intent. -1 means the extra was absent.
     */
    private int mNumCellWidth = -1;
    
   
    private int mNumCellHeight = -1; 

    // default
    private int mAppWidgetWidth = -1;
    private int mAppWidgetHeight = -1;

    /**
     * START_REDELIVER_INTENT makes the system restart the service and hand back the last intent if
     * the process is killed, so an interrupted redraw is retried.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugUtils.d(TAG, "onStartCommand: Just entered...");

        if (intent != null) {
            String action = intent.getAction();

            long currentTime = System.currentTimeMillis();
            // provider change broadcasts arriving in quick succession are ignored
            if (Math.abs(currentTime - mUpdateRequestedTime) >= UPDATE_INTERVAL
                    || !(action != null && action.equals("android.intent.action.PROVIDER_CHANGED"))) {
                mUpdateRequestedTime = currentTime;
                // Ids are cleared only for an accepted intent, so a redraw still pending when a
                // broadcast is dropped keeps its widgets.
                mAppWidgetIds.clear();

                mNumCellWidth = intent.getIntExtra("num_cell_width", -1);
                mNumCellHeight = intent.getIntExtra("num_cell_height", -1);                           
                determineAppWidgetMatrics();

                // extract appwidget ids
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // A single EXTRA_APPWIDGET_ID takes precedence, and the id array is read only when
                // no single id is given.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    mAppWidgetIds.add(appWidgetId);
                } else if (appWidgetIds != null && appWidgetIds.length > 0) {
                    for (int i = 0, id; i < appWidgetIds.length; i++) {
                        id = appWidgetIds[i];
                        mAppWidgetIds.add(id);
                    }
                }

                mCurrentTime.setToNow();
                try {
                    // On the first request both loads are marked pending. The events are drawn
                    // once when they arrive and again after weather clears its bit.
                    if (mLastRequestedTime == null) {
                        DebugUtils.d(TAG, "onStartCommand: Request ALL");
                        
                        mLastRequestedTime = new Time();
                        mRequestType = RequestType.ALL;
                                                
                        buildAndUpdateCalendarView();
                        
                        mWeatherLoader.load(false);
                    } else {
                        // toMillis(true) ignores DST for both times, so the difference is a plain
                        // elapsed span. abs() also covers a clock moved backwards.
                        long elapsedRequestedTime = Math.abs(mLastRequestedTime.toMillis(true) - mCurrentTime.toMillis(true));
                        
                        if (elapsedRequestedTime > ELAPSEDTIME_AFTER_LAST_REQUESTED) {
                            mRequestType = RequestType.ALL;
                            
                            buildAndUpdateCalendarView();
                            
                            mWeatherLoader.load(false);
                        } else {
                            // Only events are needed. Clearing the EVENTS bit at once drops
                            // mRequestType to 0, which makes setRequestFinished build and draw
                            // immediately.
                            mRequestType = RequestType.EVENTS;
                            
                            setRequestFinished(RequestType.EVENTS);
                        }
                    }
                } catch (Exception e) {
                    DebugUtils.e(TAG, e);
                }
            }
        }
        
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        init();

        // The listener is attached at creation, so every weather result, including later ones,
        // goes through setRequestFinished.
        mWeatherLoader = new WeatherLoader(this);
        mEventLoader = new EventLoader(this);
        mWeatherLoader.setOnWeatherListener(mOnWeatherListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void init() {
        mAppWidgetIds = new ArrayList<Integer>();
        mFirstDayOfWeek = PreferenceUtils.getFirstDayOfWeek(this);
    }

    /**
     * Synchronized so that the event callback and the weather listener cannot interleave their
     * read-modify-write of mRequestType. Once the value reaches 0, later calls do nothing. Without
     * that guard, the EVENTS completion from the redraw started here would trigger another build.
     */
    private void setRequestFinished(int requestType) {
        synchronized (this) {
            DebugUtils.d(TAG, "setRequestFinished: requestType = " + requestType);

            if (mRequestType != 0) {
                mRequestType = (mRequestType & ~requestType);

                if (mRequestType == 0) {
                    buildAndUpdateCalendarView();

                    finalizeService();
                }
            }
        }
    }

    /**
     * Loads events for the week containing today and draws them into every widget in mAppWidgetIds
     * once loading completes. The list is read at callback time, so an intent accepted in between
     * changes which widgets get drawn.
     */
    private void buildAndUpdateCalendarView() {
        DebugUtils.d(TAG, "buildAndUpdateCalendarView: Just entered...");
        
        final ArrayList<AbstractEventModel> events = new ArrayList<AbstractEventModel>();
        
        int startDay;
        Calendar cal = GregorianCalendar.getInstance();
        int numDays;

        Time start = new Time(TimeUtils.getTimeZone(this));
        long targetTimeInMillis;        
        // The start is snapped back to the configured first day of the week. For example, with
        // Sunday as first day, a Wednesday timestamp maps to the preceding Sunday.
        targetTimeInMillis = WeeklyWidgetView.getFirstDateOfWeek(cal.getTimeInMillis(), mFirstDayOfWeek);
        start.set(targetTimeInMillis);
    
        // Converts the week start to a Julian day number, using the local UTC offset so the day
        // boundary follows the user's time zone.
        startDay = Time.getJulianDay(start.toMillis(false), start.gmtoff);
        // The loader is passed the cell count minus one as its day count.
        numDays = WeeklyWidgetView.getCellNumbers() - 1;  

        mEventLoader.startBackgroundThread();
        final CalendarAppWidgetSerivceByWeek week = this;
        mEventLoader.loadEventsInBackground(events, startDay, numDays, new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mAppWidgetIds.size(); i++) {
                    int appWidgetId = mAppWidgetIds.get(i);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(week);
                    // Without an AppWidgetManager no widget can be updated, so the remaining ids
                    // are skipped.
                    if (appWidgetManager == null) {
                        finalizeService();
                        break;
                    }

                    DebugUtils.d(TAG, "buildAndUpdateCalendarView: Configure size width = " + mAppWidgetWidth);
                    DebugUtils.d(TAG, "buildAndUpdateCalendarView: Configure size height = " + mAppWidgetHeight);
                    
                    int contentViewWidth = mAppWidgetWidth;                    
                    int contentViewHeight = mAppWidgetHeight;
                    
                    drawBitmap(week, events, R.id.content_view, appWidgetId, contentViewWidth, contentViewHeight);

                    mEventLoader.stopBackgroundThread();

                    setRequestFinished(RequestType.EVENTS);
                }
            }
        }, null);
    }
    
    /**
     * Accepts only sizes that are strictly positive and strictly smaller than the default display
     * in both directions. A widget exactly as wide as the screen is rejected.
     */
    private boolean isValidDimension(int width, int height) {
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        if (width >= metrics.widthPixels || height >= metrics.heightPixels) {
            return false;
        }        
        
        if (width <= 0 || height <= 0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Derives the widget pixel size from the cell counts and screen shape. ratio is the long
     * screen side over the short side times 0.7, so it does not depend on orientation. On 1280x720
     * it is 1280/720*0.7 ≈ 1.244.
     */
    private void determineAppWidgetMatrics() {
        final float APP_WIDGET_RATIO = 0.7f;
        // getDimension returns pixels. Twice the margin plus one, truncated, is taken off each
        // size: an 8px margin removes (int)(8.5*2) = 17.
        float marginInDp = getResources().getDimension(R.dimen.app_widget_margin);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        int referenceDimW = CommonUtils.convertDipToPixels(this, 80);
        
        float ratio = (float)metrics.heightPixels / metrics.widthPixels * APP_WIDGET_RATIO;
        if (metrics.heightPixels < metrics.widthPixels) {
            ratio = (float)metrics.widthPixels / metrics.heightPixels * APP_WIDGET_RATIO;
        }
        boolean bPortrait = getResources().getBoolean(R.bool.widget_port);        
        // The widget_port resource flag chooses between cell-based sizing and full-screen-width
        // sizing. For example, with an 80dp reference of 160px, 4x2 cells, ratio 1.244 and margin
        // 8, the width is 4*160-17 = 623 and the height is (int)(2*160*1.244)-17 = 381.
        if (bPortrait) {            
            mAppWidgetWidth = mNumCellWidth * referenceDimW - (int)((0.5f + marginInDp) * 2);

            mAppWidgetHeight = (int)(mNumCellHeight * referenceDimW * ratio) - (int)((0.5f + marginInDp) * 2);
        } else {
            // The width spans the screen less the margins, and the height follows from the
            // screen-shape ratio alone, ignoring the cell counts.
            mAppWidgetWidth = metrics.widthPixels - (int)((0.5f + marginInDp) * 2);
            mAppWidgetHeight = (int)(mAppWidgetWidth * ratio);
        }
                
        DebugUtils.d(TAG, "determineAppWidgetMatrics: Metrics width pixels = " + metrics.widthPixels);
        DebugUtils.d(TAG, "determineAppWidgetMatrics: Metrics height pixels = " + metrics.heightPixels);
    }

    /**
     * Renders one widget: the per-widget preferences choose theme and opacity, WeeklyWidgetView
     * lays out and paints the events onto a bitmap, and the bitmap plus click targets are sent in
     * a RemoteViews update.
     */
    private void drawBitmap(Context context, ArrayList<AbstractEventModel> events, int targerImageViewResId, int appWidgetId, int width, int height) {
        
        SharedPreferences sharedPreferences = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
        int progress = sharedPreferences.getInt("app_widget_progress_transparency", 0);
        int themeType = sharedPreferences.getInt("app_widget_theme", 0);

        WeeklyWidgetResourceFactory.WeeklyWidgetResource widgetResource = WeeklyWidgetResourceFactory.createWeeklyWidgetResource(themeType);
        WeeklyWidgetView weeklyWidgetView = new WeeklyWidgetView(context, widgetResource);
        
        weeklyWidgetView.setLayoutInfo(width, height);
        weeklyWidgetView.initView();
        
        // The preference is a 0–100 percentage scaled to an alpha of 0–255. Integer division
        // truncates, so 50 gives 12750/100 = 127.
        int transparency = progress * 255 / 100;
        weeklyWidgetView.setAlpha(transparency);

        weeklyWidgetView.setEvent(events);
        weeklyWidgetView.doLayout();
        Bitmap.Config encodingFormat = Bitmap.Config.ARGB_8888;
        // Below API level 13 the bitmap uses 16 bits per pixel instead of 32, halving its memory.
        if (Build.VERSION.SDK_INT < 13) { 
            encodingFormat = Bitmap.Config.ARGB_4444;
        }               
        Bitmap bitmap = Bitmap.createBitmap(width, height, encodingFormat);
        
        Canvas canvas = new Canvas(bitmap);
        weeklyWidgetView.draw(canvas);
        
        if (bitmap != null) {

            DebugUtils.d(TAG, "onPostExecute: Updating...");
            RemoteViews views = getRemoteView(context, R.layout.app_widget_week_layout);
            // Shows the content and header and hides the progress bar that is visible while
            // loading.
            views.setViewVisibility(R.id.content_view, View.VISIBLE);
            views.setViewVisibility(R.id.header_view, View.VISIBLE);
            views.setViewVisibility(R.id.progress_bar, View.GONE);

            setCalendarHeader(context, views, themeType);

            // setting
            Intent configIntent = new Intent(context, AppWidgetConfigurationActivity.class);
            // PendingIntent matching ignores extras but compares actions. Appending the widget id
            // keeps one PendingIntent per widget, so FLAG_UPDATE_CURRENT does not overwrite
            // another widget's EXTRA_APPWIDGET_ID.
            String intentAction = "net.daum.android.solcalendar.appwidget.configuration.called" + appWidgetId;
            configIntent.setAction(intentAction);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.setting, settingPendingIntent);

            // move to main view
            Intent onMainViewClickIntent = new Intent(context, CalendarActivity.class);
            // The action is made unique per widget for the same reason as the configuration
            // intent. FLAG_ACTIVITY_CLEAR_TOP brings an existing CalendarActivity forward instead
            // of stacking a new one.
            onMainViewClickIntent.setAction("calling_activity" + appWidgetId);
            onMainViewClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent callMainViewPendingIntent = PendingIntent.getActivity(context, 0, 
                    onMainViewClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.calendar_widget, callMainViewPendingIntent);

            views.setImageViewBitmap(targerImageViewResId, bitmap);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            if (appWidgetManager != null) {
                try {
                    appWidgetManager.updateAppWidget(appWidgetId, views);

                } catch (Exception e) {
                    String launcherInfo = CommonUtils.getLauncherInfo(this);
                    String dimensionInfo = ", Width = " + width + ", Height = " + height;

                    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);

                    String screenInfo = ", Screen Width = " + metrics.widthPixels + ", Screen Height = " + metrics.heightPixels;

                    DebugUtils.e(TAG, e, launcherInfo + dimensionInfo + screenInfo);
                }
            }
        }        
    }
    
    private RemoteViews getRemoteView(Context context, int layoutResourceId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutResourceId);

        return views;
    }
    
    /**
     * Sets the settings button image for the chosen theme. A non-positive resource id from
     * ConvertTextToImage means there is no image, and the button is hidden.
     */
    private void setCalendarHeader(Context context, RemoteViews remoteViews, int theme) {
        
        if (remoteViews != null) {
            final int HEADERIMAGETYPE_SETTING = 8;
            int settingResId =  ConvertTextToImage.convertImageToImageId(context, theme, HEADERIMAGETYPE_SETTING);
            if (settingResId > 0) {

                Drawable drawable = (BitmapDrawable)getResources().getDrawable(settingResId);
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                
                // Calls setImageBitmap by name through RemoteViews, since the launcher process
                // applies the change.
                remoteViews.setBitmap(R.id.setting, "setImageBitmap", bitmap);
                remoteViews.setViewVisibility(R.id.setting, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.setting, View.GONE);
            }            
        }
    }

    private WeatherLoader.OnWeatherListener mOnWeatherListener = 
            new WeatherLoader.OnWeatherListener() {
        @Override
        public void onWeatherLoaded(WeatherCache weatherCache) {
            DebugUtils.d(TAG, "onWeatherLoaded: Weather request finished...");

            // Recording the time here, rather than when the load starts, makes the one-hour window
            // count from the last weather result. Setting it on an intent that did not reach the
            // weather service would not count.
            mLastRequestedTime.setToNow();
            setRequestFinished(RequestType.WEATHER);
        }
    };
    
    /**
     * Reached when the AppWidgetManager is missing or when all pending loads have finished.
     */
    private void finalizeService() {
        DebugUtils.d(TAG, "finalizeService: Finished service...");
    }
}
