/*
 * Draws a month-calendar home-screen widget into a bitmap and pushes it to the launcher through
 * RemoteViews. onStartCommand works out which widget ids to update and, for previous or next month
 * taps, which month to show. For each widget, buildAndUpdateCalendarView chooses and stores the
 * month and loads that grid's events on an EventLoader background thread. Its callback runs
 * drawingRequest, which sizes the image and calls drawBitmap to render MonthlyWidgetView, store
 * the image through WidgetContentProvider and bind the click intents. When weather is requested or
 * the cache has expired, each widget is drawn twice: first with a weather spinner, then again from
 * the WeatherLoader callback, and only that second draw stops the service.
 */
package net.daum.android.solcalendar.appwidget.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.EditCalendarEventActivity;
import net.daum.android.solcalendar.EventLoader;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.AppWidgetConfigurationActivity;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.MonthlyWidgetResourceFactory;
import net.daum.android.solcalendar.appwidget.MonthlyWidgetView;
import net.daum.android.solcalendar.common.IntentActions;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.provider.WidgetContentProvider;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.weather.WeatherCache;
import net.daum.android.solcalendar.weather.WeatherHelper;
import net.daum.android.solcalendar.weather.WeatherLoader;
import net.daum.android.solcalendar.weather.WeatherModel;

/**
 * Started-only service: onBind returns null, so every update arrives as a start command carrying
 * widget ids and an optional action.
 */
public class CalendarAppWidgetSerivceByMonth extends Service {

    private final static String TAG = "CalendarAppWidgetSerivceByMonth";

    /**
     * Extra keys on the previous and next month broadcasts; the value is a Calendar field, so the
     * month is zero-based.
     */
    private static final String TARGET_YEAR = "target_year";
    private static final String TARGET_MONTH = "target_month";
    /**
     * A value of -1 means the extra was absent, and onStartCommand falls back to the current year
     * or month.
     */
    private static final int TARGET_YEAR_UNDEFINED = -1;
    private static final int TARGET_MONTH_UNDEFINED = -1;


    /**
     * Renders one widget and sends it to AppWidgetManager; it does nothing when events is null.
     * Theme and transparency come from this widget's own preferences, so each widget id can look
     * different. requestingState is passed on only to setWeatherModel, which picks between the
     * weather spinner and the weather readout.
     */
    private void drawBitmap(Context context, ArrayList<AbstractEventModel> events, Calendar calendar, int targetImageViewResId, int appWidgetId, int width, int height, boolean requestingState) {

        if (events != null) {
            SharedPreferences sharedPreferences = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
            int progress = sharedPreferences.getInt("app_widget_progress_transparency", 0);
            int theme = sharedPreferences.getInt("app_widget_theme", 0);

            MonthlyWidgetResourceFactory.MonthlyWidgetResource resource = MonthlyWidgetResourceFactory
                    .createMonthlyWidgetResource(theme);

            MonthlyWidgetView monthlyWidgetView = new MonthlyWidgetView(context, resource);
            monthlyWidgetView.setLayoutInfo(width, height);
            monthlyWidgetView.initView(calendar.getTimeInMillis());
            // The stored transparency is a percentage scaled to 0–255 with integer division, e.g.
            // 50 gives 50*255/100 = 127 and 100 gives 255.
            int alphaScalingForView = progress * 255 / 100;
            monthlyWidgetView.setAlpha(alphaScalingForView);
            monthlyWidgetView.setEvent(events);
            monthlyWidgetView.doLayout();

            Bitmap.Config encodingFormat = Bitmap.Config.ARGB_8888;
            // Below HONEYCOMB_MR2 the image uses two bytes per pixel instead of four, halving its
            // memory.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                encodingFormat = Bitmap.Config.ARGB_4444;
            }

            boolean needToUpdate = false;
            Uri imageUri = null;

            Bitmap bitmap = null;
            // The bitmap is recycled in finally whether or not storing it worked, so nothing after
            // this block may touch it; the widget receives the image only through imageUri.
            try {
                bitmap = Bitmap.createBitmap(width, height, encodingFormat);
                Canvas canvas = new Canvas(bitmap);
                monthlyWidgetView.draw(canvas);
                imageUri = WidgetContentProvider.updateWidgetUri(context, bitmap, appWidgetId, true,
                        1.0f);
                if (imageUri != null) {
                    needToUpdate = true;
                }
            } catch (IOException e) {
                DebugUtils.e(TAG, e);
            } catch (OutOfMemoryError e) {
                DebugUtils.e(TAG, e);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            DebugUtils.d(TAG, "UPDATING CURRENT APP WIDGET ID = " + appWidgetId + ", " + needToUpdate);

            if (needToUpdate) {
                DebugUtils.d(TAG, "onPostExecute: Updating...");
                RemoteViews widget = new RemoteViews(context.getPackageName(),
                        R.layout.app_widget_month_layout);
                // The image and header become visible and the loading spinner is hidden.
                widget.setViewVisibility(targetImageViewResId, View.VISIBLE);
                widget.setViewVisibility(R.id.header_view, View.VISIBLE);
                widget.setViewVisibility(R.id.progress_bar, View.GONE);
                setCalendarHeader(context, widget, theme, calendar);
                setWeatherModel(context, widget, theme, appWidgetId, requestingState);

                Intent intent = new Intent(context, AppWidgetConfigurationActivity.class);
                // The widget id is appended to the action so each widget gets its own
                // PendingIntent, since request code 0 is shared and PendingIntent matching
                // compares actions but not extras.
                String action = "net.daum.android.solcalendar.appwidget.configuration.called" + appWidgetId;
                intent.setAction(action);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                // A copy of the displayed month is moved back one month; Calendar rolls the year,
                // so month index 0 becomes 11 of the year before.
                Calendar prevMonthCalender = GregorianCalendar.getInstance();
                prevMonthCalender.setTimeInMillis(calendar.getTimeInMillis());
                prevMonthCalender.add(Calendar.MONTH, -1);

                Intent viewPreviousMonthEvent = new Intent();
                viewPreviousMonthEvent.setAction(IntentActions.APP_WIDGET_MONTH_VIEW_PREV);
                viewPreviousMonthEvent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                viewPreviousMonthEvent.putExtra(TARGET_YEAR, prevMonthCalender.get(Calendar.YEAR));
                viewPreviousMonthEvent.putExtra(TARGET_MONTH, prevMonthCalender.get(Calendar.MONTH));
                // Request code appWidgetId keeps each widget's broadcast separate, and
                // FLAG_UPDATE_CURRENT replaces the old extras so the target month is refreshed on
                // every draw.
                PendingIntent viewPreMonthEventPendingIntent = PendingIntent.getBroadcast(context,
                        appWidgetId, viewPreviousMonthEvent, PendingIntent.FLAG_UPDATE_CURRENT);
                widget.setOnClickPendingIntent(R.id.view_prev_month, viewPreMonthEventPendingIntent);

                // Adding two to the month that was already moved back gives the month after the
                // displayed one, reusing the same Calendar.
                prevMonthCalender.add(Calendar.MONTH, 2);
                Intent viewNextMonthEvent = new Intent();
                viewNextMonthEvent.setAction(IntentActions.APP_WIDGET_MONTH_VIEW_NEXT);
                viewNextMonthEvent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                viewNextMonthEvent.putExtra(TARGET_YEAR, prevMonthCalender.get(Calendar.YEAR));
                viewNextMonthEvent.putExtra(TARGET_MONTH, prevMonthCalender.get(Calendar.MONTH));
                PendingIntent viewNextMonthEventPendingIntent = PendingIntent.getBroadcast(context,
                        appWidgetId, viewNextMonthEvent, PendingIntent.FLAG_UPDATE_CURRENT);
                widget.setOnClickPendingIntent(R.id.view_next_month, viewNextMonthEventPendingIntent);

                PendingIntent onConfigureClickIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                widget.setOnClickPendingIntent(R.id.setting, onConfigureClickIntent);

                // The add-event button opens the event editor with -1 for all three arguments.
                Intent onWriteClickIntent = EditCalendarEventActivity.newLaunchIntentClearTask(context, -1L, -1L, -1L);
                PendingIntent onWriteClickPendingIntent = PendingIntent.getActivity(context, 0,
                        onWriteClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                widget.setOnClickPendingIntent(R.id.add_event, onWriteClickPendingIntent);

                // Tapping the calendar body opens CalendarActivity at the displayed month; the
                // action is again made unique per widget.
                Intent onMainViewClickIntent = CalendarActivity.newLaunchIntent(
                        context, 1, calendar.getTimeInMillis());
                onMainViewClickIntent.setAction("calling_activity_from_month_view" + appWidgetId);
                onMainViewClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent callMainViewPendingIntent = PendingIntent.getActivity(context, 0, onMainViewClickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                widget.setOnClickPendingIntent(R.id.calendar_widget, callMainViewPendingIntent);

                // Reset the image first so the launcher reloads the content at the same uri
                widget.setImageViewUri(targetImageViewResId, Uri.parse(""));
                widget.setImageViewUri(targetImageViewResId, imageUri);

                // width_fixer receives a transparent bitmap exactly width pixels wide and one
                // pixel tall, and is made visible.
                Bitmap dummyBitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
                Canvas dummyCanvas = new Canvas(dummyBitmap);
                dummyCanvas.drawColor(Color.TRANSPARENT);
                widget.setImageViewBitmap(R.id.width_fixer, dummyBitmap);
                widget.setViewVisibility(R.id.width_fixer, View.VISIBLE);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                if (appWidgetManager != null) {
                    try {
                        appWidgetManager.updateAppWidget(appWidgetId, widget);
                    } catch (Exception e) {
                        String launcherInfo = CommonUtils.getLauncherInfo(this);
                        String cellSize = ", Width = " + width + ", Height = " + height;
                        String screenSize;
                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        screenSize = ", Screen Width = " + metrics.widthPixels + ", Screen Height = " + metrics.heightPixels;

                        DebugUtils.e(TAG, e, launcherInfo + cellSize + screenSize);
                    }
                }
            }
        }
    }

    /**
     * Computes the image size for one widget and draws it into R.id.month_view. When
     * requestingState is false this is the final draw of the pass, so the service stops itself
     * afterwards.
     */
    private void drawingRequest(Intent intent, int appWidgetId, ArrayList<AbstractEventModel> events, Calendar calendar, boolean requestingState) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CalendarAppWidgetSerivceByMonth.this);
        if (appWidgetManager != null) {
            int[] dimension = getAppWidgetDimension(appWidgetId, intent);
            int width = dimension[0];
            int height = dimension[1];

            drawBitmap(CalendarAppWidgetSerivceByMonth.this, events, calendar, R.id.month_view, appWidgetId, width, height, requestingState);

            if (!requestingState) {
                DebugUtils.d(TAG, "stop service...");
                stopSelf();
            }
        }
    }

    /**
     * Accepts either an EXTRA_APPWIDGET_IDS array or a single EXTRA_APPWIDGET_ID; with neither, or
     * with only the invalid id, nothing is drawn. Returning START_REDELIVER_INTENT makes the
     * system restart the service and redeliver the intent if the process is killed before it
     * stops.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        DebugUtils.d(TAG, "onStartCommand: Just entered...");
        if (intent != null) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds == null || appWidgetIds.length == 0) {
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    appWidgetIds = null;
                } else {
                    appWidgetIds = new int[] { appWidgetId };
                }
            }

            if (appWidgetIds != null && appWidgetIds.length != 0) {
                String action = intent.getAction();

                Calendar calendar = null;
                // Only the previous and next month actions set a month here; for every other
                // action calendar stays null and each widget reuses its stored month.
                if (!TextUtils.isEmpty(action)
                        && (action.equals(IntentActions.APP_WIDGET_MONTH_VIEW_PREV) || action
                                .equals(IntentActions.APP_WIDGET_MONTH_VIEW_NEXT))) {
                    int year = intent.getIntExtra(TARGET_YEAR, TARGET_YEAR_UNDEFINED);
                    int month = intent.getIntExtra(TARGET_MONTH, TARGET_MONTH_UNDEFINED);

                    // Missing extras are filled from the current year and month in the app's
                    // configured time zone.
                    TimeZone currentSetTimeZone = TimeZone.getTimeZone(TimeUtils.getTimeZone(this));

                    Calendar currentTime = GregorianCalendar.getInstance(currentSetTimeZone);
                    int currentYear = currentTime.get(Calendar.YEAR);
                    int currentMonth = currentTime.get(Calendar.MONTH);

                    if (year == TARGET_YEAR_UNDEFINED) {
                        year = currentYear;
                    }

                    if (month == TARGET_MONTH_UNDEFINED) {
                        month = currentMonth;
                    }

                    calendar = GregorianCalendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    // Setting the day to 1 pins the first of the target month whatever today's day
                    // is.
                    calendar.set(Calendar.DATE, 1);
                }

                try{
                    // When true, each widget is drawn once with a weather spinner and again after
                    // weather loads; this happens either on an explicit weather update action or
                    // when the shared cache has expired.
                    boolean requestingState = (action != null && action.equals(IntentActions.APP_WIDGET_MONTH_WEATHER_UPDATE))
                            || WeatherCache.getInstance().isExpired();


                    for (int appWidgetId : appWidgetIds) {
                        buildAndUpdateCalendarView(intent, appWidgetId, calendar, requestingState);
                    }
                }catch(Exception e){
                    DebugUtils.e(TAG,e);
                }
            }
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns {width, height} in pixels. If the widget's preferences hold min and max sizes in dp,
     * portrait uses min width with max height and landscape uses max width with min height.
     * Otherwise the size is estimated from the cell counts in the intent extras at 90 dp per cell.
     */
    private int[] getAppWidgetDimension(int appWidgetId, Intent intent) {
        int width;
        int height;

        int numCellWidth = intent.getIntExtra("num_cell_width", -1);
        int numCellHeight = intent.getIntExtra("num_cell_height", -1);

        SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(this, appWidgetId);
        int minWidgetWidth = prefs.getInt("app_widget_min_width", -1);
        int minWidgetHeight = prefs.getInt("app_widget_min_height", -1);

        int maxWidgetWidth = prefs.getInt("app_widget_max_width", -1);
        int maxWidgetHeight = prefs.getInt("app_widget_max_height", -1);

        if (minWidgetWidth > 0
                && minWidgetHeight > 0) {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                width = CommonUtils.convertDipToPixels(this, minWidgetWidth);
                height = CommonUtils.convertDipToPixels(this, maxWidgetHeight);
            } else {
                width = CommonUtils.convertDipToPixels(this, maxWidgetWidth);
                height = CommonUtils.convertDipToPixels(this, minWidgetHeight);
            }
        } else {
            float appWidgetMargin = getResources().getDimension(R.dimen.app_widget_margin);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Orientation is inferred from the display's pixel dimensions rather than from the
            // configuration; 0 just means not portrait.
            int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
            if (metrics.widthPixels > metrics.heightPixels) {
                // anything other than portrait
                currentOrientation = 0;
            }

            // Example: if cellSize is 270 px and the screen is 1080x1920, the ratio is
            // 1920/1080*0.7, about 1.244. The margin term (0.5+m)*2 is 2m+1 truncated, e.g. 17 for
            // m = 8. Four by four cells then give width 4*270-17 = 1063 and height about
            // 4*270*1.244-17, about 1327.
            float heightRatio = 0.7f;
            int cellSize = CommonUtils.convertDipToPixels(this, 90.0f);
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                float heightRatioByScreenRatio = (float)metrics.heightPixels / metrics.widthPixels * heightRatio;

                width = numCellWidth * cellSize - (int) ((0.5f + appWidgetMargin) * 2);
                height = (int) ((float) numCellHeight * cellSize * heightRatioByScreenRatio) - (int) ((0.5f + appWidgetMargin) * 2);

                // When the estimate is wider than the screen, width is clamped to the screen minus
                // margins and height follows from the ratio. For example, 5 cells gives 1333 >
                // 1080, so width becomes 1063 and height about 1322.
                if (width > metrics.widthPixels) {
                    width = metrics.widthPixels - (int) ((0.5f + appWidgetMargin) * 2);
                    height = (int) (width * heightRatioByScreenRatio);
                }
            } else {
                // In landscape the cell axes swap: width comes from the height cell count scaled
                // by the screen's aspect ratio, and height from the width cell count.
                float widthRatioByScreenRatio = (float)metrics.widthPixels / metrics.heightPixels;

                width = (int) ((float) numCellHeight * cellSize * widthRatioByScreenRatio) - (int) ((0.5f + appWidgetMargin) * 2);
                height = (int) ((float) numCellWidth * cellSize) - (int) ((0.5f + appWidgetMargin) * 2);
            }
        }
        return new int[] {width, height};
    }

    /**
     * Decides which month one widget shows, persists it, then loads events for that month's whole
     * grid asynchronously and draws in the loader's callback. calendar is the target from a
     * previous or next month tap, or null.
     */
    private void buildAndUpdateCalendarView(final Intent intent, final int appWidgetId, Calendar calendar, final boolean requestingState) {

        SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(this, appWidgetId);
        if (calendar == null) {
            // With no target, the month stored for this widget is used; if none is stored, the
            // current time with the day set to 1 is used.
            calendar = GregorianCalendar.getInstance();
            long timemillis = prefs.getLong("app_widget_timemillis", -1);
            if (timemillis > 0) {
                calendar.setTimeInMillis(timemillis);
            } else {
                calendar.set(Calendar.DATE, 1);
            }
        }

        String action = intent.getAction();

        // On a date change, a widget showing the month before the current one, meaning the month
        // that just ended, jumps to the new current month. A widget browsed to any other month
        // keeps it.
        if (action != null && action.equals(Intent.ACTION_DATE_CHANGED)) {
            Calendar curCal = GregorianCalendar.getInstance();
            curCal.add(Calendar.MONTH, -1);
            if (calendar.get(Calendar.YEAR) == curCal.get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == curCal.get(Calendar.MONTH)) {
                calendar = GregorianCalendar.getInstance();
                calendar.set(Calendar.DATE, 1);
                DebugUtils.d(TAG, "month changed : " + appWidgetId);
            }
        }

        // commit writes synchronously, so a later update with no target month reads the month
        // shown now.
        prefs.edit().putLong("app_widget_timemillis",
                calendar.getTimeInMillis()).commit();

        // Effectively final copy so the anonymous Runnable can capture the possibly reassigned
        // calendar.
        final Calendar calendarTemp = calendar;
        final ArrayList<AbstractEventModel> events = new ArrayList<AbstractEventModel>();
        Time mTime = new Time(TimeUtils.getTimeZone(this));
        // startDay is the Julian day of the first grid cell, which may fall in the previous month,
        // and numDays is the grid's cell count from MonthlyWidgetView. Events are therefore loaded
        // for every visible cell, not just the month.
        mTime.set(getFirstDayOfMonth(calendar.getTimeInMillis()));
        int startDay = Time.getJulianDay(mTime.toMillis(false), mTime.gmtoff);
        int numDays = MonthlyWidgetView.getCellNumbers(this, calendar.getTimeInMillis());
        final EventLoader eventLoader = new EventLoader(this);
        eventLoader.startBackgroundThread();
        eventLoader.loadEventsInBackground(events, startDay, numDays, new Runnable() {
            @Override
            public void run() {
                // The loader thread is stopped once its one load has finished, since each call
                // creates a new EventLoader.
                eventLoader.stopBackgroundThread();

                // With a weather request, the widget is first drawn showing the weather spinner
                // and the service is kept running. The listener then redraws with requestingState
                // false, which shows the weather and stops the service.
                if(requestingState){
                    drawingRequest(intent, appWidgetId, events, calendarTemp, true);

                    WeatherLoader weatherLoader = new WeatherLoader(CalendarAppWidgetSerivceByMonth.this);
                    weatherLoader.setOnWeatherListener(new OnWeatherListenerImpl(intent, appWidgetId, events, calendarTemp));
                    weatherLoader.load(true);
                }else{
                    drawingRequest(intent, appWidgetId, events, calendarTemp, false);
                }
            }
        }, null);
    }

    /**
     * Fills the header: the month (MONTH + 1, so 1–12) and the year are rendered as number bitmaps
     * for the theme. Themes 0 and 1 put the month into month_title_margin and the others into
     * month_title, hiding the other view. Each button image is looked up per theme, and a
     * non-positive id hides that view.
     */
    private void setCalendarHeader(Context context, RemoteViews calendarView, int theme,
                                          Calendar calendar) {
        if (calendarView != null) {
            int month_int = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            Bitmap monthView = ConvertTextToImage.convertNumberToBitmap(context, theme, month_int,
                    1);
            if(theme == 1 || theme == 0){
                calendarView.setImageViewBitmap(R.id.month_title_margin, monthView);
                calendarView.setViewVisibility(R.id.month_title_margin, View.VISIBLE);
                calendarView.setViewVisibility(R.id.month_title, View.GONE);
            }else{
                calendarView.setImageViewBitmap(R.id.month_title, monthView);
                calendarView.setViewVisibility(R.id.month_title, View.VISIBLE);
                calendarView.setViewVisibility(R.id.month_title_margin, View.GONE);
            }

            Bitmap yearView = ConvertTextToImage.convertNumberToBitmap(context, theme, year, 0);
            calendarView.setImageViewBitmap(R.id.year_title, yearView);

            int monthViewId = ConvertTextToImage.convertImageToImageId(context, theme,
                    31);
            if(monthViewId > 0){
                BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(monthViewId);
                Bitmap bitmap = bg.getBitmap();
                calendarView.setImageViewBitmap(R.id.month_view_bg, bitmap);
                calendarView.setViewVisibility(R.id.month_view_bg, View.VISIBLE);
            }else{
                calendarView.setViewVisibility(R.id.month_view_bg, View.GONE);
            }

            int viewPrevMonthId = ConvertTextToImage.convertImageToImageId(context,theme,
                    57);
            if(viewPrevMonthId > 0){
                calendarView.setImageViewResource(R.id.view_prev_month,viewPrevMonthId);
                calendarView.setViewVisibility(R.id.view_prev_month,View.VISIBLE);
            }else{
                calendarView.setViewVisibility(R.id.view_prev_month,View.GONE);
            }

            int viewNextMonthId = ConvertTextToImage.convertImageToImageId(context,theme,
                    56);
            if(viewNextMonthId > 0){
                calendarView.setImageViewResource(R.id.view_next_month, viewNextMonthId);
                calendarView.setViewVisibility(R.id.view_next_month,View.VISIBLE);
            }else{
                calendarView.setViewVisibility(R.id.view_next_month,View.GONE);
            }

            int settingId = ConvertTextToImage.convertImageToImageId(context,theme,
                    10);
            if(settingId > 0){
                calendarView.setImageViewResource(R.id.setting, settingId);
                calendarView.setViewVisibility(R.id.setting, View.VISIBLE);
            }else{
                calendarView.setViewVisibility(R.id.setting, View.GONE);
            }

            int writeId = ConvertTextToImage.convertImageToImageId(context,theme,
                    14);

            if(writeId > 0){
                calendarView.setImageViewResource(R.id.add_event, writeId);
                calendarView.setViewVisibility(R.id.add_event, View.VISIBLE);
            }else{
                calendarView.setViewVisibility(R.id.add_event, View.GONE);
            }
        }
    }

    /**
     * Themes 0 to 3 pick an icon array, and any other theme keeps the first array.
     */
    private void setWeatherModel(Context context, RemoteViews calendarView, int theme, int appWidgetId, boolean requestingState) {
        if (calendarView != null) {
            int weatherIconId = R.array.weather_icon_for_widget_px78;
            if (theme == 0) {
                weatherIconId = R.array.weather_icon_for_widget_px78;
            } else if (theme == 1) {
                weatherIconId = R.array.weather_icon_for_widget_px78_white;
            } else if (theme == 2) {
                weatherIconId = R.array.weather_icon_for_widget_px78_yellow;
            } else if (theme == 3) {
                weatherIconId = R.array.weather_icon_for_widget_px78_blue;
            }

            // Without a pending request the weather area is shown. Tapping it broadcasts
            // APP_WIDGET_MONTH_WEATHER_UPDATE, an action onStartCommand treats as a weather
            // request. Its request code appWidgetId is shared with the month broadcasts, but the
            // different action keeps it a separate PendingIntent.
            if(!requestingState){
                DebugUtils.d(TAG, "weatherRequestDone");
                Intent intent = new Intent();
                intent.setAction(IntentActions.APP_WIDGET_MONTH_WEATHER_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                calendarView.setViewVisibility(R.id.weather_container, View.VISIBLE);
                calendarView.setOnClickPendingIntent(R.id.weather_container, pendingIntent);
                calendarView.setViewVisibility(R.id.progress_bar_weather, View.GONE);

                Time time = new Time();
                time.setToNow();
                // The cache is looked up for the current time; when it has no entry, the icon and
                // temperature views are left unset in this RemoteViews.
                WeatherModel weather = WeatherCache.getInstance().get(time.toMillis(true));

                if (weather != null) {
                    Bitmap weatherIcoBitmap = WeatherHelper.getInstance().getBitmap(this,
                            weatherIconId, weather.type);
                    calendarView.setImageViewBitmap(R.id.weather_ico, weatherIcoBitmap);
                    // The int cast truncates toward zero, e.g. 23.7 becomes 23 and -0.5 becomes 0,
                    // before conversion to the display unit chosen in preferences.
                    int temperatureForView = (int) weather.temp;
                    String weatherDisplayType = PreferenceUtils.getWeatherDisplayType(context);
                    temperatureForView = CommonUtils.convertTemperatureType(weatherDisplayType, temperatureForView);

                    Bitmap temperatureTitleBitmap = ConvertTextToImage.convertNumberToBitmap(context, theme, temperatureForView, 2);
                    calendarView.setImageViewBitmap(R.id.temperature_title, temperatureTitleBitmap);

                    int temperatureDegreeId = ConvertTextToImage.convertImageToImageId(context, theme, 27);
                    BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(temperatureDegreeId);
                    Bitmap bitmap = bg.getBitmap();
                    calendarView.setImageViewBitmap(R.id.temperature_degree, bitmap);
                }
            }else{
                DebugUtils.d(TAG, "NO weatherRequestDone");
                calendarView.setViewVisibility(R.id.weather_container, View.GONE);
                calendarView.setViewVisibility(R.id.progress_bar_weather, View.VISIBLE);
            }
        }
    }

    /**
     * Returns the start of the first day of the grid row that contains the 1st of the month. The
     * configured first day of the week is treated as a Calendar DAY_OF_WEEK number (Sunday 1 to
     * Saturday 7).
     */
    private long getFirstDayOfMonth(long timeInMillis) {
        int column_number_of_cell = 7;
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeInMillis);

        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Example: the 1st is a Wednesday (4) and weeks start on Sunday (1), so 1-4 = -3 and the
        // grid starts 3 days earlier. With weeks starting on Monday (2) and the 1st a Sunday (1),
        // 2-1 = 1 is positive, becomes 1-7 = -6, and the grid starts on the Monday before. A 1st
        // that falls on the week start gives 0.
        int preDayLength = -cal.get(Calendar.DAY_OF_WEEK) + PreferenceUtils.getFirstDayOfWeek(this);
        if (preDayLength > 0) {
            preDayLength -= column_number_of_cell;
        }
        cal.add(Calendar.DATE, preDayLength);

        return cal.getTimeInMillis();
    }

    /**
     * Holds what the second draw needs, captured when weather loading starts, so the redraw uses
     * the same intent, month and event list as the first draw.
     */
    private class OnWeatherListenerImpl implements WeatherLoader.OnWeatherListener {

        private Intent mIntent;
        private int mAppWidgetId;
        private ArrayList<AbstractEventModel> mEvents;
        private Calendar mCalendar;

        OnWeatherListenerImpl(Intent intent, int appWidgetId, ArrayList<AbstractEventModel> events, Calendar calendar){
            mIntent = intent;
            mAppWidgetId = appWidgetId;
            mEvents = events;
            mCalendar = calendar;
        }

        @Override
        public void onWeatherLoaded(WeatherCache weatherCache) {
            // Passing false shows the weather readout and makes drawingRequest stop the service.
            drawingRequest(mIntent, mAppWidgetId, mEvents, mCalendar, false);
        }
    }
}
