/*
 * Renders a month calendar as one bitmap and pushes it to each home-screen widget instance. The
 * picture has the background resource, a week header and date grid, a circle on today, holiday
 * colouring, and month and year digit images. The per-widget theme preference picks a
 * CalendarWidgetStyle through getStyle. Each widget also gets click PendingIntents: the arrows
 * broadcast back to this provider with the displayed time, and the background opens
 * CalendarActivity. onReceive turns those broadcasts, and date, timezone or preference changes,
 * into calls to update with the month to show.
 */
package net.daum.android.solcalendar.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.format.Time;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.solcalendar.CalendarActivity;
import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

/**
 * Widget provider whose entry points (onUpdate, onReceive) all funnel into update, which draws via
 * getRemoteViews and drawDateCells.
 */
public class AppWidgetMonthCalendar2x2 extends AppWidgetProviderForBuzzHomepack {

	private static final String TAG = AppWidgetMonthCalendar2x2.class.getSimpleName(); 
	
	/**
	 * getRemoteViews appends the widget id to this action, so onReceive matches with startsWith
	 * rather than equals.
	 */
	public static final String ACTION_NEXT = "net.daum.android.solcalendar.appwidget.CAL_NEXT";
	public static final String ACTION_PREV = "net.daum.android.solcalendar.appwidget.CAL_PREV";
	/**
	 * Also suffixed with the widget id, which keeps each widget's launch PendingIntent distinct.
	 */
	public static final String ACTION_CALL_MAIN = "calling_activity_from_calendar";
	/**
	 * Carries the displayed calendar's time in milliseconds, so paging moves relative to the month
	 * currently shown.
	 */
	public static final String EXTRA_CURRENT_CALENDAR = "EXTRA_CURRENT_CALENDAR";
	public static final String EXTRA_CURRENT_STYLE = "EXTRA_CURRENT_STYLE";
	
	/**
	 * Request codes for the arrow broadcasts; the id-suffixed actions keep them apart between
	 * widgets.
	 */
	public static final int REQUEST_ACTION_NEXT = 1;
	public static final int REQUEST_ACTION_PREV = 2;
	
	protected Calendar mCurrentCalendar = null;
	
	/**
	 * Overwritten by every getStyle call and shared by all widget ids this instance draws, so it
	 * holds the last theme requested.
	 */
	protected CalendarWidgetStyle mCurrentStyle = null;
	
	/**
	 * 
	 * AppWidgetMonthCalendar2x2 Style Class
	 *
	 */
	public static class CalendarWidgetStyle {
		/**
		 * Theme number as stored in the per-widget preference; getRemoteViews branches on 2 and 3
		 * when placing the month/year badge.
		 */
		public int themeId = 0; // from preference
		public int layoutResId = -1;
		public int widgetBgColor = 0xFFFFFFFF; // white
		public int widgetHeadTileResId = -1;
		public float widgetWidthDP = 0.0f;
		public float widgetHeightDP = 0.0f;
		/**
		 * Cell width and height in dip; drawDateCells converts them to pixels for column and row
		 * spacing.
		 */
		public float cellWidthDP = 0.0f;
		public float cellHeightDP = 0.0f;
		/**
		 * Text size in dip for both the week header and the date numbers.
		 */
		public float textSizeDP = 0.0f;
		public float selectedBgCircleRadiusDP = 0.0f;
		public int selectedBgCircleColor = 0;
		public int selectedTextColor = 0;
		public int holydayTextColor = 0;
		public int weekdayTextColor = 0;
		public int monthLabelBgResId = -1;
		
		/**
		 * Colour strings go through Color.parseColor, which throws IllegalArgumentException for an
		 * unrecognised format.
		 */
		public CalendarWidgetStyle(int themeId, int layoutResId, String widgetBgColor, int widgetHeadTileResId, 
				float widgetWidthDP, float widgetHeightDP, float cellWidthDP, float cellHeightDP, float textSizeDP, float selectedBgCircleRadius, 
				String selectedBgCircleColor, String selectedTextColor, String holydayTextColor, String weekdayTextColor) {
			this.themeId = themeId;
			this.layoutResId = layoutResId;
			this.widgetBgColor = Color.parseColor(widgetBgColor);
			this.widgetHeadTileResId = widgetHeadTileResId;
			this.widgetWidthDP = widgetWidthDP;
			this.widgetHeightDP = widgetHeightDP;
			this.cellWidthDP = cellWidthDP;
			this.cellHeightDP = cellHeightDP;
			this.textSizeDP = textSizeDP;
			this.selectedBgCircleRadiusDP = selectedBgCircleRadius;
			this.selectedBgCircleColor = Color.parseColor(selectedBgCircleColor);
			this.selectedTextColor = Color.parseColor(selectedTextColor);
			this.holydayTextColor = Color.parseColor(holydayTextColor);
			this.weekdayTextColor = Color.parseColor(weekdayTextColor);
		}
		
	}
	
	/**
	 * Always draws the current month, so a scheduled update resets any paging the user did with
	 * the arrows.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for ( int appWidgetId : appWidgetIds ) {
			update(context, GregorianCalendar.getInstance(), appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// Looks up every widget id of this provider class; if the lookup fails it is logged and
		// the broadcast is ignored.
		int[] appWidgetIds = null;
		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
		} catch (Exception e) {
			DebugUtils.d(getClass().getSimpleName(), e);
		}
		
		if ( appWidgetIds == null ) {
			return;
		}
		
		String action = intent.getAction();
		
		for ( int i=0; i<appWidgetIds.length; i++ ) {
			int appWidgetId = appWidgetIds[i];
			
			// INVALID_APPWIDGET_ID means the broadcast names no widget, in which case every
			// instance counts as targeted. With ids {5, 7} and an extra of 5, only widget 5
			// redraws.
			int intentAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			boolean validAppWidgetId = (intentAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? true : (appWidgetId == intentAppWidgetId));
			if ( validAppWidgetId &&
					(action.startsWith(ACTION_NEXT) || action.startsWith(ACTION_PREV)) ) {
				// Calendar.add rolls the year, so month 11 plus one becomes month 0 of the next
				// year.
				int add = (action.startsWith(ACTION_NEXT) ? 1 : -1);
				
				Calendar cal = Calendar.getInstance();
				// Falls back to now when the intent carries no displayed time.
				cal.setTimeInMillis(intent.getLongExtra(EXTRA_CURRENT_CALENDAR, cal.getTimeInMillis()));
				
				cal.add(Calendar.MONTH, add);
				update(context, cal, appWidgetId);
			} else if ( validAppWidgetId && 
					action.startsWith("net.daum.android.solcalendar.appwidget.configuration.updated") ) {
					
				// A configuration change redraws the month the widget was showing instead of
				// jumping back to today.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(intent.getLongExtra(EXTRA_CURRENT_CALENDAR, cal.getTimeInMillis()));
			
				update(context, cal, appWidgetId);
				
			} else if ( action.equals("net.daum.android.solcalendar.appwidget.preference.changed") || 
				        action.equals(Intent.ACTION_DATE_CHANGED) ||
				        action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				// This branch is not gated on the widget id, so every instance returns to the
				// current month.
				update(context, Calendar.getInstance(), appWidgetId);
			}
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		try {
			for ( int i = 0 ; i < appWidgetIds.length; i++ ) {
				int appWidgetId = appWidgetIds[i];
				
				// -1 is the default when no theme has been saved, so the uninstall event is
				// tracked only for widgets that were configured.
				int theme = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId).getInt("app_widget_theme", -1);
				
				boolean isNewAppWidgetInstance = (theme == -1);
				if ( isNewAppWidgetInstance == false ) {
					// TIARA
					String tiaraPage = "app_widget_simple_month_2x2_uninstalled";
					TiaraEventTrackParamsBuilder params = TiaraEventTrackParamsBuilder.createPageParamBuilder("SolCalendar", "widget", tiaraPage, System.currentTimeMillis(), null);
					TiaraManager.getInstance().trackEvent(params);
				}
			}
		} catch ( Exception e ) {
			// Any exception stops the loop and is only logged.
			DebugUtils.e(TAG, e);
		}
	}
	
	/**
	 * All themes share the same dimensions. Themes 2 and 3 get their own layouts and patterned
	 * head tiles, 1 is white, and anything else (including the default 0) is the black style.
	 */
	protected CalendarWidgetStyle getStyle(int themeId) {
		float dwidth2x2 = 208.0f;
		float dheight2x2 = 230.0f;
		float dcwidth2x2 = 40.0f; // date cell width in dip
		float dcheight2x2 = 31.0f;
		// Passed as the text size in dip.
		float times = 26.0f;
		// Passed as the radius in dip of the circle behind today's date.
		float bgShirkRadius = 19.0f;
		if ( 2 == themeId ) {
			mCurrentStyle =  new CalendarWidgetStyle(themeId, R.layout.app_widget_monthcalendar_layout_2x2_yellow, "#FDFFD8", 
					R.drawable.widjet_img_patern_yellow, dwidth2x2, dheight2x2, dcwidth2x2, dcheight2x2, times, bgShirkRadius, "#AB9449", "#FFFFFF", "#F55353", "#AB9449");
		} else if ( 3 == themeId ) {
			mCurrentStyle =  new CalendarWidgetStyle(themeId, R.layout.app_widget_monthcalendar_layout_2x2_blue, "#EEF8FF", 
					R.drawable.widjet_img_patern_blue, dwidth2x2, dheight2x2, dcwidth2x2, dcheight2x2, times, bgShirkRadius, "#1B607F", "#FFFFFF", "#F55353", "#1B607F");
		} else if ( 1 == themeId ) {
			mCurrentStyle = new CalendarWidgetStyle(themeId, R.layout.app_widget_monthcalendar_layout_2x2, "#FFFFFF", -1, 
					dwidth2x2, dheight2x2, dcwidth2x2, dcheight2x2, times, bgShirkRadius, "#000000", "#FFFFFF", "#F55353", "#1B607F"); // White
		} else {
			mCurrentStyle = new CalendarWidgetStyle(themeId, R.layout.app_widget_monthcalendar_layout_2x2, "#000000", -1, 
					dwidth2x2, dheight2x2, dcwidth2x2, dcheight2x2, times, bgShirkRadius, "#FFFFFF", "#888888", "#F55353", "#FFFFFF"); // Default
		}
		return mCurrentStyle;
	}
	
	protected void update(Context context, Calendar cal, int appWidgetId) {
		if (context == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return;
		
		getStyle(getPreferenceThemeId(context, appWidgetId));
		
		// A null calendar means show the current month.
		Calendar calendar = (cal == null ? GregorianCalendar.getInstance() : cal);
		
		AppWidgetManager man = AppWidgetManager.getInstance(context);
		man.updateAppWidget(appWidgetId, getRemoteViews(context, calendar, appWidgetId));
	}
	
	protected RemoteViews getRemoteViews(Context context, Calendar calendar, int appWidgetId) {
		// Everything drawn on top of the background is scaled down to 66.6%
		CalendarWidgetStyle style = getStyle(getPreferenceThemeId(context, appWidgetId));
		// The layout comes from the theme, so R.id.bg and the arrow ids must exist in every layout
		// getStyle can pick.
		RemoteViews views = new RemoteViews(context.getPackageName(), style.layoutResId);
		int theme = style.themeId;
		Bitmap.Config type = null;
		// Below API 13 the bitmap uses ARGB_4444, two bytes per pixel instead of four.
		if (Build.VERSION.SDK_INT < 13) {
			type = Bitmap.Config.ARGB_4444;
		} else {
			type = Bitmap.Config.ARGB_8888;
		}
		Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getResourceIdBy(theme, 51));		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		Bitmap masterBitmap = null;
		try {
			// The master bitmap matches the background's size. If createBitmap rejects those
			// dimensions, the fallback is 400x510 scaled by half the screen density, so density
			// 2.0 gives 400x510 pixels.
			masterBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), type);
		} catch (IllegalArgumentException e) {
			try {
				float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
				density *= 0.5;
				masterBitmap = Bitmap.createBitmap((int)(400f * density), (int)(510f * density), type );
			} catch (Exception e2) {
				masterBitmap = Bitmap.createBitmap(400, 510, type );
			}
		}
		
		Canvas mainCanvas = new Canvas(masterBitmap);
		Paint paint = new Paint();
		// The preference alpha applies only to the background; the digits and grid are drawn over
		// it unaffected.
		paint.setAlpha(getPreferenceAlphaValue(context, appWidgetId));
		mainCanvas.drawBitmap(bgBitmap, 0, 0, paint);
		
		//----------------------------------------
		//
		//    Month / Date Cell
		//
		//----------------------------------------
		Canvas imageCanvas = new Canvas(masterBitmap);
			
		// The scale is applied before drawDateCells, so its offsets shrink too: 30.5 dip lands at
		// about 20.3 dip on the bitmap.
		imageCanvas.scale(0.666f, 0.666f);
		drawDateCells(imageCanvas, context, style, 
				year, month, date, 
				CommonUtils.convertDipToPixels(context, 30.5f), CommonUtils.convertDipToPixels(context, 125f));
		
		// Badge origin before the 0.666 scale; themes 2 and 3 start 5 dip further left and about 1
		// dip higher.
		int initPosX = CommonUtils.convertDipToPixels(context, 60f + 77f);
		int initPosY = CommonUtils.convertDipToPixels(context, 16.65f);
		if (2 == theme || 3 == theme) {
			initPosX -= CommonUtils.convertDipToPixels(context, 5f);
			initPosY -= CommonUtils.convertDipToPixels(context, 0.999f);
		}
		
		//-----------------------------------------
		//   Month / Year Badge
		//-----------------------------------------
		imageCanvas = new Canvas(masterBitmap);
		imageCanvas.scale(0.666f, 0.666f);
		
		// Month is shown 1-based and split into digits: month index 11 gives "12", drawn as a "1"
		// image then a "2" image, shifted 7 dip left.
		String month1 = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		int m1 = Integer.parseInt(String.valueOf((month1).charAt(0)));
		int monthPosX = initPosX;
		if (month1.length() == 2) {
			monthPosX -= CommonUtils.convertDipToPixels(context, 7f);
			
			int m2 = Integer.parseInt(String.valueOf((month1).charAt(1)));
			Bitmap tM1 = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(theme, 21, m1));
			Bitmap tM2 = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(theme, 21, m2));
			// Digit images are doubled here and then shrunk by the canvas scale, a net enlargement
			// of about 1.33.
			tM1 = Bitmap.createScaledBitmap(tM1, tM1.getWidth()*2, tM1.getHeight()*2, true);
			tM2 = Bitmap.createScaledBitmap(tM2, tM2.getWidth()*2, tM2.getHeight()*2, true);
			
			imageCanvas.drawBitmap(tM1, monthPosX - CommonUtils.convertDipToPixels(context, 2f), initPosY, null);
			imageCanvas.drawBitmap(tM2, monthPosX + tM1.getWidth() + CommonUtils.convertDipToPixels(context, 1f), initPosY, null);
		} else {
			Bitmap tM = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(theme, 21, m1));
			tM = Bitmap.createScaledBitmap(tM, tM.getWidth()*2, tM.getHeight()*2, true);
			imageCanvas.drawBitmap(tM, monthPosX, initPosY, null);
		}
		
		
		// Requires a year of at least four digits; only the first four are drawn.
		String year1 = String.valueOf(calendar.get(Calendar.YEAR));
		String y1 = String.valueOf(year1.charAt(0));
		String y2 = String.valueOf(year1.charAt(1));
		String y3 = String.valueOf(year1.charAt(2));
		String y4 = String.valueOf(year1.charAt(3));
		Bitmap tY1 = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(theme, 22, y1));
		Bitmap tY2 = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(theme, 22, y2));
		Bitmap tY3 = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(theme, 22, y3));
		Bitmap tY4 = BitmapFactory.decodeResource(context.getResources(), ConvertTextToImage.getMonthOrYearNumberResourceId(theme, 22, y4));
		tY1 = Bitmap.createScaledBitmap(tY1, tY1.getWidth()*2, tY1.getHeight()*2, true);
		tY2 = Bitmap.createScaledBitmap(tY2, tY2.getWidth()*2, tY2.getHeight()*2, true);
		tY3 = Bitmap.createScaledBitmap(tY3, tY3.getWidth()*2, tY3.getHeight()*2, true);
		tY4 = Bitmap.createScaledBitmap(tY4, tY4.getWidth()*2, tY4.getHeight()*2, true);
		
		// The year row sits 45 dip below the month row.
		initPosY += CommonUtils.convertDipToPixels(context, 45f);
		if (2 == theme || 3 == theme) {
			initPosX -= CommonUtils.convertDipToPixels(context, 3f);
			imageCanvas.drawBitmap(tY1, initPosX, initPosY, null);
			// Every digit is spaced by the first digit's width, so the year images are expected to
			// share one width.
			imageCanvas.drawBitmap(tY2, initPosX + 3 + tY1.getWidth(), initPosY, null);
			// In themes 2 and 3 the last two year digits sit 7px in instead of 3px.
			imageCanvas.drawBitmap(tY3, initPosX + 7 + tY1.getWidth()*2, initPosY, null);
			imageCanvas.drawBitmap(tY4, initPosX + 7 + tY1.getWidth()*3, initPosY, null);
		} else {
			initPosX -= CommonUtils.convertDipToPixels(context, 2f);
			imageCanvas.drawBitmap(tY1, initPosX, initPosY, null);
			imageCanvas.drawBitmap(tY2, initPosX + 3 + tY1.getWidth(), initPosY, null);
			imageCanvas.drawBitmap(tY3, initPosX + 3 + tY1.getWidth()*2, initPosY, null);
			imageCanvas.drawBitmap(tY4, initPosX + 3 + tY1.getWidth()*3, initPosY, null);
		}
		
		
		//----------------------------------------
		//
		//    Unify
		//
		//----------------------------------------
		views.setImageViewBitmap(R.id.bg, masterBitmap);
		
		//----------------------------------------
		//
		//    Btn_prev / Next
		//
		//----------------------------------------	
		if ( mCurrentCalendar == null ) {
			mCurrentCalendar = Calendar.getInstance();
		}
		
		Intent next = new Intent(context, getClass());
		// The displayed time travels in the broadcast, so each tap moves exactly one month from
		// what is shown.
		next.putExtra(EXTRA_CURRENT_CALENDAR, calendar.getTimeInMillis());
		next.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		next.setAction(ACTION_NEXT + appWidgetId);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// latest displayed time is what gets sent.
		views.setOnClickPendingIntent(R.id.btn_arr_next_btn,  PendingIntent.getBroadcast(context, REQUEST_ACTION_NEXT, next, PendingIntent.FLAG_UPDATE_CURRENT));
		
		Intent prev = new Intent(context, getClass());
		prev.putExtra(EXTRA_CURRENT_CALENDAR, calendar.getTimeInMillis());
		prev.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		prev.setAction(ACTION_PREV + appWidgetId);
		views.setOnClickPendingIntent(R.id.btn_arr_prev_btn,  PendingIntent.getBroadcast(context, REQUEST_ACTION_PREV, prev, PendingIntent.FLAG_UPDATE_CURRENT));
		
		//----------------------------------------
		//
		//   Call Main Calendar App
		//
		//----------------------------------------
		Intent onMainViewClickIntent = CalendarActivity.newLaunchIntent(context, 
				1, calendar.getTimeInMillis());	
		onMainViewClickIntent.setAction(ACTION_CALL_MAIN + appWidgetId);
		// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing CalendarActivity instance
		// in its task.
		onMainViewClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent callMainViewPendingIntent = PendingIntent.getActivity(context, 0, onMainViewClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Tapping anywhere on the background opens the app; the arrows keep their own click
		// handlers.
		views.setOnClickPendingIntent(R.id.bg, callMainViewPendingIntent);
		
		return views;
	}
	
	public void setCalendar(Calendar calendar) {
		mCurrentCalendar = calendar;
	}
	
	protected int getPreferenceThemeId(Context context, int appWidgetId) {
		SharedPreferences preferences = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
		// 0 when unset, which getStyle maps to the default black style.
		return preferences.getInt("app_widget_theme", 0);
	}
	
	protected int getPreferenceAlphaValue(Context context, int appWidgetId) {
		SharedPreferences preferences = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
		int alphaSelected = preferences.getInt("app_widget_progress_transparency", 0);
		// Converts the stored 0–100 percentage to a 0–255 alpha with integer division: 50 gives
		// 127, and the unset default 0 gives 0.
		return alphaSelected * 255 / 100;
	}
	
	/**
	 * Draws the week header and date rows on a canvas the caller has already scaled; dx and dy are
	 * pixel offsets to the grid's top-left.
	 */
	protected void drawDateCells(Canvas canvas, Context context, CalendarWidgetStyle style, int year, int month, int date, int dx, int dy) {
		Calendar cal = new GregorianCalendar(year, month, 1);
		Calendar orginalCal = (Calendar) cal.clone();
		// move back to the first day of the week that contains the 1st of the month
		Calendar firstWeekStartCalendar = new GregorianCalendar();
		firstWeekStartCalendar.setTimeInMillis(cal.getTimeInMillis());
		firstWeekStartCalendar.set(Calendar.DATE, 1);
		firstWeekStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
		firstWeekStartCalendar.set(Calendar.MINUTE, 0);
		firstWeekStartCalendar.set(Calendar.SECOND, 0);
		firstWeekStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
		
		int firstDayOfWeek = PreferenceUtils.getFirstDayOfWeek(context);
		
		// Steps back 0 to 6 days to the configured week start. If the 1st is a Wednesday (4) and
		// weeks start on Sunday (1), 1 - 4 = -3, so the grid starts 3 days earlier. With a Monday
		// start (2) and a Sunday 1st, 2 - 1 = 1 is positive, so it becomes -6.
		int preDayLength = -firstWeekStartCalendar.get(Calendar.DAY_OF_WEEK) + firstDayOfWeek;
		if(preDayLength > 0)
			preDayLength = preDayLength - 7;
		firstWeekStartCalendar.add(Calendar.DAY_OF_MONTH, preDayLength);
		cal.setTimeInMillis(firstWeekStartCalendar.getTimeInMillis());
		
		// Only single-day day-off holidays are kept, and the grid compares them by month and date
		// alone.
		ArrayList<Calendar> dayOffDateList = new ArrayList<Calendar>();
		try {
			ArrayList<AbstractEventModel> holidayEvents = new ArrayList<AbstractEventModel>();
			getHolidays(context, cal, holidayEvents);
			for (AbstractEventModel hEvent : holidayEvents) {
				HolidayEvent he = (HolidayEvent)hEvent;
				if (he.dayOff == 1 && he.startDay == he.endDay) {
					dayOffDateList.add(he.getStartTimeWithTimezone(context));
				}
			}
		} catch (Exception e) {
			DebugUtils.e(getClass().getSimpleName(), e);
		}
		
		// holyDayIndex marks the Sunday column, whose header uses the holiday colour: last for a
		// Monday start (2), second for a Saturday start (7).
		String[] mNameOfWeek = { "S", "M", "T", "W", "T", "F", "S" };
		int holyDayIndex = 0;		
		if (firstDayOfWeek == 2) {
			mNameOfWeek = new String[] { "M", "T", "W", "T", "F", "S", "S" };
			holyDayIndex = mNameOfWeek.length - 1; 
		} else if (firstDayOfWeek == 7) {
			mNameOfWeek = new String[] { "S", "S", "M", "T", "W", "T", "F" };
			holyDayIndex = 1; 
		}
		
		int cellWidth = CommonUtils.convertDipToPixels(context, style.cellWidthDP);
		int cellHeight = CommonUtils.convertDipToPixels(context, style.cellHeightDP);
		
		// With centred text alignment, column i's centre is at i * cellWidth from this origin.
		canvas.translate(dx, dy);
		
		Paint mTextColorPaint = new Paint();
		mTextColorPaint.setStyle(Paint.Style.FILL);
		mTextColorPaint.setTextSize(CommonUtils.convertDipToPixels(context, style.textSizeDP));
		mTextColorPaint.setTextAlign(Paint.Align.CENTER);
		mTextColorPaint.setAntiAlias(true);
		mTextColorPaint.setAlpha(255);
		
		Paint mCircleBgPaint = new Paint();
		mCircleBgPaint.setAntiAlias(true);
		mCircleBgPaint.setStyle(Paint.Style.FILL);
		mCircleBgPaint.setColor(style.selectedBgCircleColor);
		int mBgRadius = CommonUtils.convertDipToPixels(context, style.selectedBgCircleRadiusDP);
		
		// fontHeight is half the text height; drawing at y + fontHeight / 2 lowers each label by a
		// quarter of that height.
		float fontHeight = (mTextColorPaint.descent() - mTextColorPaint.ascent()) / 2;
		for (int i = 0; i < mNameOfWeek.length; ++i) {
		    mTextColorPaint.setColor(i==holyDayIndex ? style.holydayTextColor : style.weekdayTextColor);
			canvas.drawText(mNameOfWeek[i], i * cellWidth, 0 + (fontHeight / 2), mTextColorPaint);
		}
		
		int y = 0;
		int cellLengthY = cellHeight + 5;
		int cellYOffset;
		// Six-week months get a 4 dip row gap instead of 9 so the extra row fits.
		if (orginalCal.getActualMaximum(Calendar.WEEK_OF_MONTH) > 5) {
			cellYOffset = CommonUtils.convertDipToPixels(context, 4f);
		} else {
			cellYOffset = CommonUtils.convertDipToPixels(context, 9f);
		}
		
		// Emits rows of seven days until a row ends in a later month or a different year. The year
		// test is what stops December, whose next month 0 is not greater than 11. A month ending
		// on the last column therefore gets no trailing row.
		while (true) {
			for (int i = 0; i < mNameOfWeek.length; ++i) {
				int cellYear = cal.get(Calendar.YEAR);
				int cellMonth = cal.get(Calendar.MONTH);
				int cellDate = cal.get(Calendar.DATE);
				
				CellInfo cd = new CellInfo();
				cd.year = cellYear;
				cd.month = cellMonth;
				cd.date = cellDate;
				boolean isDayOff = false;
				for (Calendar dayOffCal : dayOffDateList) {
					if (cellMonth == dayOffCal.get(Calendar.MONTH)
							&& cellDate == dayOffCal.get(Calendar.DATE)) {
						isDayOff = true;
					}
				}
				
				// Sundays and matched day-off dates are holidays.
				if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && !isDayOff) {
					cd.dateType = CellInfo.DATE_TYPE_NORMAL;
				} else {
					cd.dateType = CellInfo.DATE_TYPE_HOLIDAY;
				}
				
				// Days from the neighbouring months are marked invalid and get the lighter fixed
				// colours below.
				if (cal.get(Calendar.MONTH) == month) {
					cd.validDate = true;
					mTextColorPaint.setAlpha(1);
				} else {
					cd.validDate = false;
					mTextColorPaint.setAlpha(0);
				}
				
				if (cd.dateType == CellInfo.DATE_TYPE_HOLIDAY) {
					if (!cd.validDate) {
						mTextColorPaint.setColor(Color.parseColor("#fbbaba"));
					} else {
						mTextColorPaint.setColor(style.holydayTextColor);
					}
				} else {
					if (!cd.validDate) {
						mTextColorPaint.setColor(Color.parseColor("#b5b5b5"));
					} else {
						mTextColorPaint.setColor(style.weekdayTextColor);
					}
				}

				int padding = 10;
				
				// The padding terms cancel, so x1 is the column centre, i * cellWidth.
				int x1 = i * cellWidth - padding + 10;
				// Row baselines start at cellHeight + 8 and step by cellHeight + cellYOffset. At
				// density 1 with 31 dip cells and a 9 dip gap, that gives 39 and then 79.
				int y1 = cellLengthY + 3 + ((cellHeight + cellYOffset) * y);

				// Only the displayed month's cell matching the device's current date gets the
				// circle and the selected text colour.
				if (cellYear == year && cellMonth == month && cd.validDate) {
					Calendar currentDate = Calendar.getInstance();
					if(currentDate.get(Calendar.MONTH) == month && currentDate.get(Calendar.YEAR) == year
							&& currentDate.get(Calendar.DATE) == cellDate) {
						canvas.drawCircle(x1 + 1, y1 - 3, mBgRadius, mCircleBgPaint);
						mTextColorPaint.setColor(style.selectedTextColor);
					}
				}
				canvas.drawText(String.valueOf(cd.date), x1, y1 + (fontHeight / 2), mTextColorPaint);
				
				// Each of the seven cells advances one day, so cal ends each row at the next row's
				// first day.
				cal.add(Calendar.DATE, 1);
			}
			y++;
			
			if (cal.get(Calendar.MONTH) > month) {
				break;
			}
			
			if (year != cal.get(Calendar.YEAR)) {
				break;
			}
		}
		
	}
	
	/**
	 * Per-cell record; drawDateCells reads only date, dateType and validDate.
	 */
	private static class CellInfo {
		public static final int DATE_TYPE_NORMAL = 0x00000010;
		public static final int DATE_TYPE_HOLIDAY = 0x00000020;
		
		public int year;
		public int month;
		public int date;
		public int dateType = DATE_TYPE_NORMAL;
		public boolean validDate = true;
		
		public CellInfo() {
			
		}
		
		public CellInfo(CellInfo another) {
			this.year = another.year;
			this.month = another.month;
			this.date = another.date;
			this.dateType = another.dateType;
			this.validDate = another.validDate;
		}
	}
	
	/**
	 * Clears events and fills it with holiday events covering the grid that starts at cal. Query
	 * errors are logged, and the cursor is closed in every case.
	 */
	static void getHolidays(Context context, Calendar cal, ArrayList<AbstractEventModel> events) {
		Cursor hEvents = null;
		Calendar endCal = (Calendar)cal.clone();
		Time start = new Time(TimeUtils.getTimeZone(context));
		start.set(endCal.getTimeInMillis());
		
		Time end = new Time(TimeUtils.getTimeZone(context));
		endCal.add(Calendar.DATE, 6);
		// Six days on lands on the first row's last cell, always inside the displayed month, so
		// getActualMaximum counts that month's weeks. The net span is weeks * 7 days, for example
		// 42 days for a six-week month.
		endCal.add(Calendar.DATE, endCal.getActualMaximum(Calendar.WEEK_OF_MONTH) * 7 - 6);
		end.set(endCal.getTimeInMillis());
		
		// Both ends become Julian day numbers in the app's timezone, which is the range form the
		// holiday query takes.
		int startDay = Time.getJulianDay(start.toMillis(false), start.gmtoff);
		int endDay = Time.getJulianDay(end.toMillis(false), end.gmtoff);
		
		String sortOrder = "startms ASC, endms DESC, title ASC";
		
		try {
			hEvents = Event.holidaysQueryWithInvisibleCalendar(context.getContentResolver(), Event.HEVENT_PROJECTION, startDay, endDay, sortOrder);
			events.clear();
			Event.buildHolidayEventsFromCursor(events, hEvents, context, startDay, endDay);
		} catch (Throwable e) {
			DebugUtils.d(TAG, e);
		} finally {
			if (hEvents != null) {
				hEvents.close();
			}
		}
	}
}
