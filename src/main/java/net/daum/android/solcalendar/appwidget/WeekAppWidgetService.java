/*
 * Renders the weekly calendar widget as a bitmap and pushes it to the home screen through
 * RemoteViews. Each start command reads the launcher cell counts, measures the pixel size and
 * records the target widget ids. It then runs a full refresh (events plus weather) when none has
 * run yet or the last one is over an hour old; otherwise it finishes an events-only request at
 * once. pendingRequests holds the outstanding request bits, and setRequestFinished clears one bit
 * and rebuilds the view once none remain. buildCalendarView hands the event list to an
 * EventsLoadedCallback, and weather results go to the listener registered in onCreate.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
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
import java.util.GregorianCalendar;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.EventLoader;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.util.AppWidgetPrefs;
import net.daum.android.solcalendar.util.DisplayUtils;
import net.daum.android.solcalendar.util.Logger;
import net.daum.android.solcalendar.util.TimeZoneUtils;
import net.daum.android.solcalendar.weather.WeatherListener;
import net.daum.android.solcalendar.weather.WeatherManager2;

public class WeekAppWidgetService extends Service {
	/**
	 * Day the week begins on, passed to WeeklyWidgetView.getWeekStartMillis; 1 until loadSettings
	 * reads the saved preference in onCreate.
	 */
	private int weekStart;
	/**
	 * Launcher cell counts from the start intent's num_cell_width and num_cell_height extras; -1
	 * until the first handled start.
	 */
	private int cellWidth;
	private int cellHeight;
	private Time now;
	/**
	 * Pixel size of the widget bitmap, recomputed by measureWidgetSize on every handled start; -1
	 * before that.
	 */
	int widgetWidth;
	int widgetHeight;
	/**
	 * Bit set of outstanding requests, compared against 0 to decide when to rebuild; written in
	 * onStartCommand and cleared bit by bit under the lock in setRequestFinished.
	 */
	private int pendingRequests;
	/**
	 * Time of the last full refresh; null until the first start, and that null is what forces the
	 * first full refresh.
	 */
	Time lastRequestTime;
	EventLoader eventLoader;
	private WeatherManager2 weatherManager;
	private WeatherListener weatherListener;
	/**
	 * Widget ids to redraw, refilled from the ids carried by each handled start intent.
	 */
	ArrayList<Integer> widgetIds;
	/**
	 * Wall-clock millis of the last handled start, used for the 5-second provider-change window.
	 */
	private long lastStartTime = 0L;

	private static final String TAG = "CalendarAppWidgetSerivceByWeek";

	/** Request flags; the view is rebuilt once no request is pending */
	private static final int EVENTS_REQUEST_CODE = 2;
	/**
	 * 3 is EVENTS_REQUEST_CODE (2) plus bit 1, which no constant here names, so a full refresh
	 * needs two separate setRequestFinished calls before it reaches 0.
	 */
	private static final int ALL_REQUESTS_CODE = 3;

	public WeekAppWidgetService() {
		super();
		this.weekStart = 1;

		this.cellWidth = -1;
		this.cellHeight = -1;
		
		this.now = new Time();
		
		this.widgetWidth = -1;
		this.widgetHeight = -1;
		
		// The listener exists before onCreate so it can be handed to the weather manager there.
		this.weatherListener = new WeekWeatherListener(this);
	}

	/**
	 * Bind commands
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only through start commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		/** Load settings */
		loadSettings();
		
		/** Initiate weather manager and event loader */
		this.weatherManager = new WeatherManager2(this);
		this.eventLoader = new EventLoader(this);
		
		// Must follow the manager's creation above; from here on, weather results are delivered to
		// this service's listener.
		this.weatherManager.setWeatherListener(this.weatherListener);
	}

	/**
	 * It creates a android.widget.RemoteViews for the given layout.
	 * 
	 * @param context
	 * @param resId
	 */
	private RemoteViews createRemoteViews(Context context, final int resId) {
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), resId);
		return remoteViews;
	}

	private void setSettingIcon(Context context, RemoteViews remoteViews, int theme) {
		if (remoteViews != null) {
			// Asks ThemeResourceResolver for the theme's resource with index 8; a non-positive id
			// hides the setting button, otherwise its bitmap is shown.
			int imageId = ThemeResourceResolver.getResourceId(context, theme, 8);
			if (imageId > 0) {
				Resources res = getResources();
				Drawable d = res.getDrawable(imageId);
				// The cast requires the resolved drawable to be a BitmapDrawable; setBitmap ships
				// the bitmap through RemoteViews to setImageBitmap on the launcher side.
				Bitmap src = ((BitmapDrawable) d).getBitmap();
				remoteViews.setBitmap(R.id.setting, "setImageBitmap", src);
				remoteViews.setViewVisibility(R.id.setting, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.setting, View.GONE);
			}
		}
	}

	/**
	 * Loads basic settings, week start
	 */
	private void loadSettings() {
		// Created here, from onCreate, so widgetIds is non-null before the first onStartCommand
		// clears it.
		widgetIds = new ArrayList<Integer>();
		this.weekStart = AppWidgetPrefs.getWeekStart(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(TAG, "onStartCommand: Just entered...");
		if (intent != null) {
			final String action = intent.getAction();
			final long curTime = System.currentTimeMillis();

			/* Ignore provider changes that come within 5 seconds of the last start */
			if (Math.abs(curTime - this.lastStartTime) < 5000L
					&& (action != null && action.equals("android.intent.action.PROVIDER_CHANGED"))) {
				// A dropped start leaves lastStartTime alone, so the window counts from the last
				// handled start: provider changes at 0 s, 3 s and 6 s run, drop and run, since 6 -
				// 0 is not under 5.
				return START_REDELIVER_INTENT;
			}
			this.lastStartTime = curTime;
			// Cleared only for a handled start, so each run updates the ids carried by its own
			// intent and a dropped start leaves the widgets of a pending redraw in place.
			this.widgetIds.clear();

			/**
			 * Measure cell width and height for calculating the size of widget
			 */
			this.cellWidth = intent.getIntExtra("num_cell_width", -1);
			this.cellHeight = intent.getIntExtra("num_cell_height", -1);
			// Must run after the cell counts are read, because the size is derived from them.
			this.measureWidgetSize();

			// A single appWidgetId extra takes precedence; the appWidgetIds array is read only
			// when that extra is absent.
			int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
			int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.widgetIds.add(appWidgetId);
			} else if (appWidgetIds.length > 0) {
				for (int i = 0; i < appWidgetIds.length; i++) {
					int id = appWidgetIds[i];
					this.widgetIds.add(id);
				}
			}

			// now is compared with lastRequestTime to choose between a full refresh and an
			// events-only one.
			this.now.setToNow();
			try {
				if (lastRequestTime == null) {
					Logger.debug(TAG, "onStartCommand: Request ALL");
					this.lastRequestTime = new Time();
					this.lastRequestTime.set(this.now);
					// First start: both bits are set, events start loading at once and weather is
					// requested; the view is drawn again only after setRequestFinished has cleared
					// both bits.
					this.pendingRequests = ALL_REQUESTS_CODE;
					this.buildCalendarView();
					this.weatherManager.requestWeather(false);
				} else if (Math.abs(this.lastRequestTime.toMillis(true) - this.now.toMillis(true)) > (60 * 60 * 1000)) {
					this.lastRequestTime.set(this.now);
					this.pendingRequests = ALL_REQUESTS_CODE;
					this.buildCalendarView();
					this.weatherManager.requestWeather(false);
				} else {
					// Within the hour only the events bit is set, and clearing it right away drops
					// the count to 0, so setRequestFinished rebuilds the view without requesting
					// weather.
					this.pendingRequests = EVENTS_REQUEST_CODE;
					this.setRequestFinished(EVENTS_REQUEST_CODE);
				}
			} catch (Exception e) {
                Logger.error(TAG, e);
            }

		}

		// START_REDELIVER_INTENT asks the system to restart the service with the last intent if it
		// is killed, which runs this method again with that intent.
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Sets request as finished and updates view if all requests have been
	 * finished
	 * 
	 * @param requestCode
	 */
	final void setRequestFinished(final int requestCode) {
		// The lock makes the check, the clear and the zero test one step when completions arrive
		// from different callers.
		synchronized (this) {
			Logger.debug(TAG, "setRequestFinished: requestType = " + requestCode);
			// A call with nothing pending is ignored, so a late or repeated completion cannot
			// trigger an extra redraw.
			if (this.pendingRequests == 0) {
				return;
			}
			// Clears only the finished bit, e.g. pending 3 finished 2 gives 3 & ~2 = 1 and keeps
			// waiting; finishing 1 then gives 0 and the view is rebuilt.
			this.pendingRequests = this.pendingRequests & ~requestCode;
			if (this.pendingRequests == 0) {
				this.buildCalendarView();
				this.finalizeService();
			}
		}
	}

	private void buildCalendarView() {
		Logger.debug(TAG, "buildAndUpdateCalendarView: Just entered...");
		// The week containing the current moment, aligned to weekStart, fixes the range of days to
		// load.
		final long currentTimeMillis = GregorianCalendar.getInstance().getTimeInMillis();
		final long viewStartTime = WeeklyWidgetView.getWeekStartMillis(currentTimeMillis, this.weekStart);
		final Time viewStart = new Time(TimeZoneUtils.getTimeZone(this));
		viewStart.set(viewStartTime);

		final ArrayList<SimpleComponent> allMonthEvents = new ArrayList<SimpleComponent>();
		// Julian day of the first shown day, using viewStart's own UTC offset so the day boundary
		// follows the app's time zone.
		final int startDay = Time.getJulianDay(viewStart.toMillis(false), viewStart.gmtoff);
		final int endDay = startDay + WeeklyWidgetView.getDayCount() - 1;
		this.eventLoader.prepare();
		// The third argument is a span, endDay - startDay = getDayCount() - 1, e.g. 6 for a 7-day
		// view; the same list object goes to loadEvents and to the callback, so the callback sees
		// whatever the loader puts in it.
		this.eventLoader.loadEvents(allMonthEvents, startDay, (endDay - startDay), new EventsLoadedCallback(this, allMonthEvents));
	}

	/**
	 * Draws one widget: reads its own theme and transparency from the per-widget preferences,
	 * renders WeeklyWidgetView into a widgetWidth by widgetHeight bitmap and sends it, with click
	 * handlers, for appWidgetId. resId names the image view in app_widget_week_layout that
	 * receives the bitmap.
	 */
	final void updateWidget(Context context, ArrayList<SimpleComponent> viewEvents, int resId, final int appWidgetId, final int widgetWidth, final int widgetHeight) {
		/**
		 * Create weekly widget view then set layout information
		 */
		SharedPreferences pref = AppWidgetPrefs.getWidgetPreferences(context, appWidgetId);
		
		final int alpha = pref.getInt("app_widget_progress_transparency", 0);
		final int theme = pref.getInt("app_widget_theme", 0);
		final WidgetTheme widgetTheme = WidgetThemeFactory.getTheme(theme);
		
		final WeeklyWidgetView widgetView = new WeeklyWidgetView(context, widgetTheme);
		widgetView.setLayoutInfo(widgetWidth, widgetHeight);

		/** Set operation mode */
		widgetView.setWidgetMode();
		// The stored value is a percentage scaled to 0-255 with integer division, e.g. 40 gives
		// 40*255/100 = 102.
		widgetView.setAlpha(alpha * 255 / 100);
		widgetView.setEvent(viewEvents);

		/** Keep temp data needed to build view */
		widgetView.prepareDrawing();

		/** Draw content to bitmap */
		final Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Build.VERSION.SDK_INT < 13 ? Config.ARGB_4444 : Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		widgetView.draw(canvas);

		/** Update App Widget */
		if (bitmap != null) {
            Logger.debug(TAG, "onPostExecute: Updating...");
            final RemoteViews views = this.createRemoteViews(context, R.layout.app_widget_week_layout);
            /**
             * Make contentScreen and headerScreen visible, make progressBar
             * gone
             */
            views.setViewVisibility(R.id.content_view, View.VISIBLE);
            views.setViewVisibility(R.id.header_view, View.VISIBLE);
            views.setViewVisibility(R.id.progress_bar, View.GONE);
            setSettingIcon(context, views, theme);

            final Intent settingIntent = new Intent(context, AppWidgetConfigurationActivity.class);
            // Appending the widget id makes each widget's intent distinct; all use request code 0,
            // so intents differing only in extras would share one PendingIntent and
            // FLAG_UPDATE_CURRENT would overwrite its widget id.
            settingIntent.setAction("net.daum.android.solcalendar.appwidget.configuration.called" + appWidgetId);
            settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            final PendingIntent settingIntentPending = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.setting, settingIntentPending);

            /**
             * Set PendingIntent for calendar_widget when click. Launch
             * calendar main view
             */
            final Intent calendarIntent = CalendarActivity.createIntent(this, 1);
            // Same per-widget action for the tap that opens the calendar view.
            calendarIntent.setAction("calling_activity" + appWidgetId);
            final PendingIntent calendarIntentPending = PendingIntent.getActivity(context, 0, calendarIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.calendar_widget, calendarIntentPending);
            views.setImageViewBitmap(resId, bitmap);

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            if (appWidgetManager != null) {
    			try {
    				// A failing update is caught and logged with display info, widget size and
    				// screen size, so the service keeps running.
    				appWidgetManager.updateAppWidget(appWidgetId, views);
    			} catch (Exception e) {
    				String dumpMessage = DisplayUtils.getDisplayInfo(this);
    				dumpMessage += ", Width = " + widgetWidth + ", Height = " + widgetHeight;

    				WindowManager manage = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    				Display display = manage.getDefaultDisplay();
    				DisplayMetrics dm = new DisplayMetrics();
    				display.getMetrics(dm);

    				dumpMessage += ", Screen Width = " + dm.widthPixels + ", Screen Height = " + dm.heightPixels;

    				Logger.error(dumpMessage, e);
    			}
            }
        }
	}

	/**
	 * Converts launcher cell counts into pixels. With the widget_port resource true, width =
	 * cellWidth x 80dp - padding and height = cellHeight x 80dp x widthFactor - padding; otherwise
	 * the width is the full screen width minus padding.
	 */
	private void measureWidgetSize() {
		Resources r = this.getResources();

		final float widgetSpace = r.getDimension(R.dimen.app_widget_margin);
		// Margin on both sides, truncated: e.g. a margin of 8.0 px gives (8.5)*2 = 17.
		int padding = (int) ((widgetSpace + 0.5f) * 2.0f);

		WindowManager manage = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manage.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		int widthPortraitSizeDp = 80;
		int widthPortraitSize = (int) DisplayUtils.dpToPx(this, (float) widthPortraitSizeDp);
		// Long side over short side times 0.7, the same in either orientation thanks to the branch
		// below: e.g. 1080x1920 gives 1920/1080*0.7 ≈ 1.244.
		float widthFactor = (float) dm.heightPixels / (float) dm.widthPixels * 0.7f;

		if (dm.heightPixels < dm.widthPixels) {
			widthFactor = (float) dm.widthPixels / (float) dm.heightPixels * 0.7f;
		}

		boolean orientationPortrait = r.getBoolean(R.bool.widget_port);

		if (orientationPortrait == true) {
			// Example at density 2 (80dp = 160 px), 4x2 cells and padding 17: width 640 - 17 =
			// 623, height (int)(1.244*320) - 17 = 398 - 17 = 381.
			this.widgetWidth = ((this.cellWidth * widthPortraitSize) - padding);
			this.widgetHeight = ((int) (widthFactor * ((float) this.cellHeight * widthPortraitSize))) - padding;
		} else {
			this.widgetWidth = ((dm.widthPixels) - padding);
			// The height here is scaled from the padded screen width rather than from the cell
			// count.
			this.widgetHeight = (int) (widthFactor * (this.widgetWidth));
		}

		Logger.info("Measured widget size: " + this.widgetWidth + "x" + this.widgetHeight);
	}

	/**
	 * Finalize service
	 */
	private void finalizeService() {
		// Only writes a log line.
		Logger.debug(TAG, "finalizeService: Finished service...");
	}
}
