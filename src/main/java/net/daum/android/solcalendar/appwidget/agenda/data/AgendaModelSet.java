/*
 * Turns calendar events into the rows of an agenda home-screen widget and draws the widget's
 * background bitmaps. Events for a day window are loaded, either in the background by an
 * EventLoader or handed in directly, then grouped by day into a flat list of AgendaModel rows.
 * Each row is a date title or an event. getRowAt turns one row into RemoteViews, and the static
 * makeBg* methods render themed backgrounds from per-widget preferences. A static alarm schedules
 * the next refresh broadcast, and the instance's loader thread runs from construction until
 * onDestroy.
 */
package net.daum.android.solcalendar.appwidget.agenda.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.EventInfoActivity;
import net.daum.android.solcalendar.EventLoader;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.appwidget.ConvertTextToImage;
import net.daum.android.solcalendar.appwidget.ConvertTextToImageHelper;
import net.daum.android.solcalendar.appwidget.agenda.AppWidgetThemeView;
import net.daum.android.solcalendar.appwidget.agenda.ContentAppWidgetThemeView;
import net.daum.android.solcalendar.appwidget.agenda.HeaderAppWidgetThemeView;
import net.daum.android.solcalendar.common.IntentActions;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.model.AgendaModel;
import net.daum.android.solcalendar.sticker.StickerHelper;
import net.daum.android.solcalendar.util.CommonUtils;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.daily.DailyTimeSeperateImgView;

public class AgendaModelSet {
	/**
	 * Raw events filled by the loader, or replaced by the caller's list in the two-argument
	 * setEvent; the day map is rebuilt from it on each load.
	 */
	private ArrayList<AbstractEventModel> mEvents = new ArrayList<AbstractEventModel>();

	/**
	 * Flattened widget rows: entries whose event is null are date titles, the rest are event rows
	 * (see getItemViewType). It is swapped for a new list after each load.
	 */
	private List<AgendaModel> mAgendas = new ArrayList<AgendaModel>();

	private final int VIEW_TYPE_NO_DATA = 1;

	private final int HOUR = 3600000;

	public static final int PROVIDER_TYPE_LIST = 1;
	public static final int PROVIDER_TYPE_SIMPLE = 2;
	public static final int PROVIDER_TYPE_TODAY = 3;

	public static final int VIEW_TYPE_TITLE = 0;
	public static final int VIEW_TYPE_CONTENT = 2;

	/**
	 * Days added to today to pick the first day searched by the asynchronous setEvent; 0 starts at
	 * today.
	 */
	private int mBeforeDay = 0;
	/**
	 * Number of days in the window; it is the loader's day count and sets how far getLastDay
	 * reaches.
	 */
	private int mAfterDay = 7;

	private String mNoTitle;

	public static String WIDGET_PREFERENCE_CHAGNE = "";

	public static String EXTRA_CLASSNAME = "class_name";
	public static String EXTRA_LAYOUT = "layout";
	public static String EXTRA_WEATHER_ICON = "weather_icon";
	public static String EXTRA_WEATHER_TYPE = "weather_type";
	public static final String EXTRA_PROVIDER_TYPE = "PROVIDER_TYPE";
	public static String EXTRA_THEME = "widget_theme";
	public static String EXTRA_VIEW_EVENT_SIZE = "event_view_size";

	public static String WIDGET_ID = "id";
	public static String WIDGET_PAING = "page";
	public static String EVENT_SET = "event_set";
	public static String WEATHER_TYPE = "weather_type";
	public static String WEATHER_TEMP = "weather_temp";
	public static String WEATHER_CITY = "weather_city";

	public static final int TYPE_WEATHER_REQUEST = 1;
	public static final int UPDATE = 0;
	public static final int APPLY_THEME = 0;

	public static String SERVICE_DATA = "net.daum.android.solcalendar.appwidget.service.IEventLoadService";

	public static String SERVICE_LOAD_DATA = "appwidget.service.EventService";
	public static String SERVICE_LIST_LOAD_DATA = "appwidget.service.ListService";
	public static String SERVICE_WEATHER = "appwidget.service.WeatherService";

	/**
	 * Static, so every instance shares the alarm last scheduled; removePreviousAlarm cancels only
	 * that one.
	 */
	private static AlarmManager mManager;
	private static PendingIntent mSender;

	private EventLoader mEventLoader;
	public static String TAG = "widget";

	public interface NotificationDataLoadListener {
		public void notifyData();
	}

	/**
	 * Records which constructor built the set: false for the context-only one, true when a widget
	 * id is given.
	 */
	private boolean highVersionWidget = true;

	/**
	 * Starts the loader's background thread at once, so each instance needs a matching onDestroy
	 * to stop it.
	 */
	public AgendaModelSet(Context context) {
		mEventLoader = new EventLoader(context);
		mNoTitle = context.getResources().getString(R.string.event_title_empty);
		highVersionWidget = false;
		mEventLoader.startBackgroundThread();
	}

	/**
	 * Same as the other constructor but also keeps the widget id; the loader thread starts here as
	 * well.
	 */
	public AgendaModelSet(Context context, int widgetId) {
		mEventLoader = new EventLoader(context);
		mNoTitle = context.getResources().getString(R.string.event_title_empty);
		this.mAppWidgetId = widgetId;
		highVersionWidget = true;
		mEventLoader.startBackgroundThread();
	}

	/**
	 * Stops the loader thread started by the constructor; the set should not be loaded again
	 * afterwards.
	 */
	public void onDestroy() {
		mAgendas.clear();
		mEventLoader.stopBackgroundThread();
	}

	/**
	 * Schedules a single refresh broadcast one minute from now rather than a repeating alarm.
	 */
	public static void startAlarm(Context context, Intent intent) {
		long firstTime = System.currentTimeMillis();
		final Calendar currentCal = TimeUtils.getTimeWithTimezone(context, firstTime);
		final Calendar nextDayCal = TimeUtils.getTimeWithTimezone(context, firstTime);
		nextDayCal.add(Calendar.MINUTE, 1);

		DebugUtils.i(TAG, "currentCal =" + DateFormat.format("yyyy-MM-dd hh:mm", currentCal.getTimeInMillis()));
		DebugUtils.i(TAG, "nextDayCal =" + DateFormat.format("yyyy-MM-dd hh:mm", nextDayCal.getTimeInMillis()));

		DebugUtils.d(TAG, "diff=" + (nextDayCal.getTimeInMillis() - currentCal.getTimeInMillis()));

		intent.setAction(IntentActions.APP_WIDGET_AGENDA_REFRESH);

		mSender = PendingIntent.getBroadcast(context, 0, intent, 0);
		mManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The sum reduces to nextDayCal's time: current + (current + 60000) - current, so the
		// alarm fires 60000 ms after now. RTC alarms do not wake a sleeping device.
		mManager.set(AlarmManager.RTC, currentCal.getTimeInMillis() + nextDayCal.getTimeInMillis() - currentCal.getTimeInMillis(), mSender);
	}

	/**
	 * Both static fields must be set, which happens only after startAlarm has run once in this
	 * process.
	 */
	public static void removePreviousAlarm() {
		if (mManager != null) {
			if (mSender != null) {
				// Cancelling the PendingIntent and then the alarm drops both the pending broadcast
				// and the scheduled trigger.
				mSender.cancel();
				mManager.cancel(mSender);
			}
		}
	}

	public void setBeforeDay(int beforeDay) {
		mBeforeDay = beforeDay;
	}

	public void setAfterDay(int afterDay) {
		mAfterDay = afterDay;
	}

	/**
	 * Loads events in the background and rebuilds mAgendas in the loader's callback. listener is
	 * always notified, and serviceListener is notified when non-null. If anything fails before the
	 * load starts, the catch notifies both at once, so callers get a signal even without data.
	 */
	public void setEvent(final Context context, final NotificationDataLoadListener listener, final NotificationDataLoadListener serviceListener) {
		try {
			// Search start is today shifted by mBeforeDay days, in the app's time zone.
			final Calendar searchCal = TimeUtils.getTimeWithTimezone(context, System.currentTimeMillis());
			searchCal.add(Calendar.DAY_OF_YEAR, mBeforeDay);

			DebugUtils.i(TAG, "search event=" + DateFormat.format("yyyy-MM-dd hh:mm", searchCal.getTimeInMillis()));

			DebugUtils.d(TAG, "mAfterDay=" + mAfterDay);

			int year = searchCal.get(Calendar.YEAR);
			int month = searchCal.get(Calendar.MONTH);
			int day = searchCal.get(Calendar.DAY_OF_MONTH);
			final Time today = new Time(Time.getCurrentTimezone());
			today.set(day, month, year);
			today.normalize(true);
			// The Julian day of the search start is the loader's start point; mAfterDay is the
			// number of days it loads from there.
			final int startDay = Time.getJulianDay(today.toMillis(false), today.gmtoff);

			final Time firstDay = new Time(Time.getCurrentTimezone());
			firstDay.set(System.currentTimeMillis());
			// count is mAfterDay - 1 so the range is inclusive: with mAfterDay 7 and today the
			// 10th, lastDay is the 16th, seven days in all.
			final Time lastDay = getLastDay(context, firstDay, mAfterDay - 1);

			final float lunarOffset = TimeUtils.getOffsetForLunar(context);

			Thread.sleep(100);
			// The callback runs once the loader has filled mEvents. Everything below works on that
			// shared list.
			mEventLoader.loadEventsInBackground(mEvents, startDay, mAfterDay, new Runnable() {
				@Override
				public void run() {

					// Maps each day to its events; agenda.setEvent fills it and makeAgendaModel
					// turns it into rows.
					SparseArray<List<AbstractEventModel>> mEventMap = new SparseArray<List<AbstractEventModel>>();
					// Locking mAgendas keeps the clear-and-rebuild from overlapping with another
					// load's rebuild.
					synchronized (mAgendas) {

						AgendaModel agenda = new AgendaModel();

						// Retry up to twice after a short pause if building the model fails
						try {
							agenda.setEvent(context, mEventMap, firstDay, lastDay, mEvents);
						} catch (Exception e2) {
							e2.printStackTrace();
							DebugUtils.e(TAG, e2.getCause(), new Object[] { e2.getMessage() });
							try {
								Thread.sleep(100);
								agenda.setEvent(context, mEventMap, firstDay, lastDay, mEvents);
							} catch (Exception e) {
								DebugUtils.e(TAG, e.getCause(), new Object[] { e.getMessage() });
								e.printStackTrace();
								// A failure on the third attempt is logged, and the model is
								// built from whatever was mapped.
								try {
									agenda.setEvent(context, mEventMap, firstDay, lastDay, mEvents);
								} catch (Exception e3) {
									DebugUtils.e(TAG, e3.getCause(), new Object[] { e3.getMessage() });
									e3.printStackTrace();
								}
							}
						}

						// The list is cleared before each attempt so a failed build leaves no
						// stale rows. The final attempt is not caught here, so a third failure
						// ends the callback before any listener is notified.
						try {
							mAgendas.clear();
							mAgendas = agenda.makeAgendaModel(context, today, mEventMap, lunarOffset, firstDay);
						} catch (Exception e) {
							e.printStackTrace();
							DebugUtils.e(TAG, e.getCause(), new Object[] { e.getMessage() });
							try {
								Thread.sleep(100);
								mAgendas.clear();
								mAgendas = agenda.makeAgendaModel(context, today, mEventMap, lunarOffset, firstDay);
							} catch (Exception e1) {
								DebugUtils.e(TAG, e1.getCause(), new Object[] { e1.getMessage() });
								e1.printStackTrace();
								mAgendas.clear();
								mAgendas = agenda.makeAgendaModel(context, today, mEventMap, lunarOffset, firstDay);
							}
						}

						// serviceListener is called inside the lock, so it sees the finished rows.
						// listener is called after the lock is released.
						if (serviceListener != null)
							serviceListener.notifyData();
					}
					listener.notifyData();
				}
			}, null);
		} catch (Exception e) {
			e.printStackTrace();
			listener.notifyData();
			if (serviceListener != null)
				serviceListener.notifyData();
			DebugUtils.e(TAG, e.getCause(), new Object[] { e.getMessage() });
		}
	}

	/**
	 * Synchronous variant: takes the caller's event list as mEvents and rebuilds mAgendas at once
	 * in the app's time zone. Nothing is loaded and no listener is called.
	 */
	public void setEvent(Context context, ArrayList<AbstractEventModel> events) {
		this.mEvents = events;
		SparseArray<List<AbstractEventModel>> mEventMap = new SparseArray<List<AbstractEventModel>>();
		String timeZoneId = TimeUtils.getTimeZone(context);
		Time firstDay = new Time(timeZoneId);
		firstDay.set(System.currentTimeMillis());
		// Here count is mAfterDay, not mAfterDay - 1 as in the asynchronous variant, so with 7 the
		// end day is firstDay plus seven days.
		Time lastDay = getLastDay(timeZoneId, firstDay, mAfterDay);

		float lunarOffset = TimeUtils.getOffsetForLunar(context);
		AgendaModel agenda = new AgendaModel();
		agenda.setEvent(timeZoneId, mEventMap, firstDay, lastDay, mEvents);

		mAgendas.clear();
		Time today = new Time(timeZoneId);
		today.set(System.currentTimeMillis());

		mAgendas = agenda.makeAgendaModel(timeZoneId, today, mEventMap, lunarOffset, firstDay);

	}

	private Time getLastDay(Context context, Time firstDay, int count) {
		return getLastDay(TimeUtils.getTimeZone(context), firstDay, count);
	}

	/**
	 * Returns firstDay moved count days ahead by editing monthDay and month by hand. Example: the
	 * 28th of a 30-day month with count 6 gives total 34; that is over 30, so the result is next
	 * month, day 34 - 30 = 4.
	 */
	private Time getLastDay(String timeZoneId, Time firstDay, int count) {
		Time lastDay = new Time(timeZoneId);

		lastDay.set(firstDay.toMillis(false));

		// Days in firstDay's own month are the limit used to decide whether the end falls into the
		// next month.
		int actualMaxMonth = firstDay.getActualMaximum(Time.MONTH_DAY);
		int totalMonth = firstDay.monthDay + count;

		if (actualMaxMonth < totalMonth) {
			lastDay.month = firstDay.month + 1;
			lastDay.monthDay = totalMonth - actualMaxMonth;
		} else {
			// Still within the month: only the day changes, and month and year stay as copied from
			// firstDay.
			lastDay.monthDay = totalMonth;
		}

		return lastDay;
	}

	public ArrayList<AbstractEventModel> getEvent() {
		return mEvents;
	}

	/**
	 * Returns the row at index, or null when index is not below the row count.
	 */
	public AgendaModel getEvent(int index) {
		if (mAgendas.size() > index)
			return mAgendas.get(index);
		else
			return null;
	}

	public void clear() {
		mAgendas.clear();
	}

	public void addEvent(AgendaModel m) {
		mAgendas.add(m);
	}

	public void addEvent(int position, AgendaModel m) {
		mAgendas.add(position, m);
	}

	public int getEventSize() {
		return mAgendas.size();
	}

	/**
	 * Convenience overload that passes 4 as day_count; page then defaults to position.
	 */
	public RemoteViews getRowAt(Context context, AppWidgetAgendaResourceFactory.AppWidgetAgendaResource res, int position) {
		return getRowAt(context, res, position, 4);
	}

	public RemoteViews getRowAt(Context context, AppWidgetAgendaResourceFactory.AppWidgetAgendaResource res, int position, int day_count) {
		return getRowAt(context, res, position, day_count, position);
	}

	/**
	 * Builds the RemoteViews for one row. Any exception inside is logged and null is returned, so
	 * callers must handle a null row. That includes a position equal to the size, which passes the
	 * check below but fails in get.
	 */
	public RemoteViews getRowAt(Context context, AppWidgetAgendaResourceFactory.AppWidgetAgendaResource res, int position, int day_count, int page) {
		RemoteViews rview = null;
		try {
			if (mAgendas.size() >= position && mAgendas.size() != 0) {
				AgendaModel agenda = mAgendas.get(position);
				int viewType = this.getItemViewType(position);

				Time changeTime = new Time(TimeUtils.getTimeZone(context));
				// The row's Julian day is turned back into a date for the title text.
				changeTime.setJulianDay(agenda.julianDay);

				switch (viewType) {
				case AgendaModelSet.VIEW_TYPE_TITLE:
					// Only page 0 uses the plain title layout. Any other page gets the spaced
					// title layout with the same date text and color.
					if (page == 0) {
						rview = new RemoteViews(context.getPackageName(), R.layout.app_widget_agenda_list_title_item_type1);
						rview.setTextViewText(R.id.agenda_date, CommonUtils.getShortDateTime(context, changeTime.toMillis(false), TimeUtils.getTimeZone(context)));
						rview.setTextColor(R.id.agenda_date, res.getDefaultTextColor());
					} else {
						rview = new RemoteViews(context.getPackageName(), R.layout.app_widget_agenda_list_title_space_item_type1);
						rview.setTextViewText(R.id.agenda_date, CommonUtils.getShortDateTime(context, changeTime.toMillis(false), TimeUtils.getTimeZone(context)));
						rview.setTextColor(R.id.agenda_date, res.getDefaultTextColor());
					}
					break;
				case AgendaModelSet.VIEW_TYPE_CONTENT:
					AbstractEventModel event = agenda.event;

					Time startTime = new Time(TimeUtils.getTimeZone(context));
					startTime.set(event.startMillis);

					String launcher = CommonUtils.getLauncherPackageInfo(context);
					// Rows use a different content layout when the default launcher's package
					// starts with either of two prefixes. A null launcher falls back to the
					// standard layout.
					if (launcher != null && (launcher.startsWith(nobalauncher) || launcher.startsWith(dodolLauncher))) {
						rview = new RemoteViews(context.getPackageName(), R.layout.app_widget_agenda_list_content_item_type3_noba);
					} else {
						rview = new RemoteViews(context.getPackageName(), R.layout.app_widget_agenda_list_content_item_type1);
					}

					// All-day events get the all-day icon and label. Timed events get a colored
					// dot in 24-hour mode, or an AM/PM badge otherwise.
					if (event.allDay) {
						rview.setImageViewBitmap(R.id.agenda_item_icon, getViewImage(context, true, false, event.color));
						rview.setTextViewText(R.id.agenda_item_time, context.getResources().getString(R.string.all_day_simple));
					} else {
						if (DateFormat.is24HourFormat(context)) {
							rview.setImageViewBitmap(R.id.agenda_item_icon, get24HourImage(context, event.color));
							rview.setTextViewText(R.id.agenda_item_time, DateFormat.format("kk:mm", startTime.toMillis(false)));
						} else {
							// The badge is chosen by startTime.hour < 12: a 13:05 start gives hour
							// 13, so "PM" with text "01:05" from the 12-hour pattern.
							rview.setImageViewBitmap(R.id.agenda_item_icon, getViewImage(context, false, startTime.hour < 12, event.color));
							rview.setTextViewText(R.id.agenda_item_time, DateFormat.format("hh:mm", startTime.toMillis(false)));
						}
					}

					String stickerName = null;
					// Only Event instances carry a description to parse. For any other model
					// stickerName stays null and the sticker view is hidden.
					if (event instanceof Event) {
						stickerName = (String) StickerHelper.getInstance(context).parseTitleWithSticker(((Event) event).description).second;
					}

					String title = null;
					// Null or empty titles show the string loaded in the constructor.
					if (event.title == null || event.title.isEmpty()) {
						title = mNoTitle;
					} else {
						title = event.title;
					}

					if (stickerName != null) {
						Bitmap bitmapForSticker = StickerHelper.getInstance(context).getStickerBitmapByKey(22, stickerName);
						rview.setImageViewBitmap(R.id.agenda_item_sticker, bitmapForSticker);
						rview.setViewVisibility(R.id.agenda_item_sticker, View.VISIBLE);
					} else {
						rview.setViewVisibility(R.id.agenda_item_sticker, View.GONE);
					}

					rview.setTextViewText(R.id.agenda_item_content, title);

					Intent eventIntent;
					// Holiday events are opened from the event object itself; others are opened by
					// id and start and end times.
					if (event instanceof HolidayEvent) {
						eventIntent = EventInfoActivity.newLaunchIntent(context, event);
					} else {
						eventIntent = EventInfoActivity.newLaunchIntent(context, event.id, event.startMillis, event.endMillis);
					}

					// Unique action so each row gets its own PendingIntent
					eventIntent.setAction("position_click" + Math.random());
					// FLAG_UPDATE_CURRENT with the random action means each row gets its own
					// PendingIntent instead of reusing one with an earlier row's extras.
					PendingIntent onContentClickPendingIntent = PendingIntent.getActivity(context, 0, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					rview.setOnClickPendingIntent(R.id.item_layout, onContentClickPendingIntent);
					// In a list widget the row's click is the list's template filled with this intent.
					rview.setOnClickFillInIntent(R.id.item_layout, eventIntent);

					// Both text views take the theme's default color from the resource bundle.
					rview.setTextColor(R.id.agenda_item_time, res.getDefaultTextColor());
					rview.setTextColor(R.id.agenda_item_content, res.getDefaultTextColor());
					break;
				}
			}
		} catch (Exception e) {
			// Only the message is logged; the method still returns null or a partly built view.
			DebugUtils.e(this.getClass().getSimpleName(), e.getMessage());
		}
		return rview;
	}

	/**
	 * Draws the all-day, AM or PM icon into a square bitmap sized from the all-day drawable's
	 * minimum width plus 2 pixels.
	 */
	private Bitmap getViewImage(Context context, boolean allDay, boolean isAm, int color) {
		Resources res = context.getResources();
		Drawable bg = res.getDrawable(R.drawable.widjet_ico_list_all);
		CommonUtils.convertDipToPixels(context, 15);
		Bitmap bitmap = Bitmap.createBitmap(bg.getMinimumWidth() + 2, bg.getMinimumWidth() + 2, Bitmap.Config.ARGB_8888);

		// allDay takes priority, so isAm matters only for timed events.
		if (allDay) {
			DailyTimeSeperateImgView view = new DailyTimeSeperateImgView(context);
			view.setImage(R.drawable.widjet_ico_list_all, CommonUtils.convertCalendarColor(color));
			view.draw(new Canvas(bitmap));
		} else if (isAm) {
			TimeImgView view = new TimeImgView(context);
			view.setImage(R.drawable.widjet_ico_list_all, CommonUtils.convertCalendarColor(color), "AM");
			view.draw(new Canvas(bitmap));
		} else {
			TimeImgView view = new TimeImgView(context);
			view.setImage(R.drawable.widjet_ico_list_all, CommonUtils.convertCalendarColor(color), "PM");
			view.draw(new Canvas(bitmap));
		}

		return bitmap;
	}

	/**
	 * Draws a filled oval, 7dp on each side, in the event's calendar color; used for the
	 * 24-hour-format rows.
	 */
	private Bitmap get24HourImage(Context context, int color) {
		ShapeDrawable bg = new ShapeDrawable(new OvalShape());
		bg.getPaint().setColor(CommonUtils.convertCalendarColor(color));

		int mBaseSize = CommonUtils.convertDipToPixels(context, 7);
		Bitmap bitmap = Bitmap.createBitmap(mBaseSize, mBaseSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		bg.draw(canvas);

		return bitmap;
	}

	public static final String goLauncher = "com.gau.go.launcher";
	public static final String nobalauncher = "com.teslacoilsw.launcher";
	public static final String dodolLauncher = "com.campmobile.launcher";

	private int mAppWidgetId;

	/**
	 * Renders the full widget background: a tile strip of width max_headerHeight on the left and
	 * the content area to its right. Theme, tile and transparency come from this widget's
	 * preferences.
	 */
	public static Bitmap makeBgView(Context context, int appWidgetId, int width, int height, int max_headerHeight, int baseHeaderHeight, float[] radius, float[] radius2) {

		AppWidgetThemeView mThemeView = new AppWidgetThemeView(context);
		mThemeView.setDrawingCacheEnabled(true);
		mThemeView.setTileRoundedCorner(radius);
		mThemeView.setContentRoundedCorner(radius2);
		Rect tileRect = new Rect(0, 0, max_headerHeight, height);
		Rect contentRect = new Rect(max_headerHeight, 0, width, height);

		mThemeView.setTileRect(tileRect);
		mThemeView.setContentRect(contentRect);

		// Defaults apply when the widget has no saved settings: 40 percent transparency and theme
		// 0.
		SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
		int alpha = prefs.getInt("app_widget_progress_transparency", 40);
		int themeIndex = prefs.getInt("app_widget_theme", 0);

		// The stored value is a percentage turned into an 0–255 alpha: 40 gives 40 * 255 / 100 =
		// 102.
		alpha = alpha * 255 / 100;
		int colorResId[] = ConvertTextToImageHelper.BACKGORUND_COLOR;
		int tile_resource_id = ConvertTextToImage.convertImageToImageId(context, themeIndex, 26);
		int character_resource_id = ConvertTextToImage.convertImageToImageId(context, themeIndex, 36);
		// themeIndex indexes the background color array directly, so it must be in the array's
		// range.
		int bgColor = context.getResources().getColor(colorResId[themeIndex]);

		mThemeView.setTileResourceId(tile_resource_id);
		mThemeView.setCharacterResId(character_resource_id);
		mThemeView.setContentBgColor(bgColor);
		mThemeView.setAlpha(alpha);

		// The view is measured and laid out by hand because it is never attached to a window. The
		// drawing cache is then read from it.
		mThemeView.measure(width, height);
		mThemeView.layout(0, 0, width, height);

		return mThemeView.getDrawingCache();
	}

	/**
	 * Same as makeBgView but draws only the content area over the whole width and height.
	 */
	public static Bitmap makeBgViewContent(Context context, int appWidgetId, int width, int height, int max_headerHeight, int baseHeaderHeight, float[] radius, float[] radius2) {

		ContentAppWidgetThemeView mThemeView = new ContentAppWidgetThemeView(context);
		mThemeView.setDrawingCacheEnabled(true);
		mThemeView.setTileRoundedCorner(radius);
		mThemeView.setContentRoundedCorner(radius2);
		Rect contentRect = new Rect(0, 0, width, height);
		mThemeView.setContentRect(contentRect);

		SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
		int alpha = prefs.getInt("app_widget_progress_transparency", 40);
		int themeIndex = prefs.getInt("app_widget_theme", 0);

		alpha = alpha * 255 / 100;

		int colorResId[] = ConvertTextToImageHelper.BACKGORUND_COLOR;
		int tile_resource_id = ConvertTextToImage.convertImageToImageId(context, themeIndex, 26);
		int character_resource_id = ConvertTextToImage.convertImageToImageId(context, themeIndex, 36);
		int bgColor = context.getResources().getColor(colorResId[themeIndex]);

		mThemeView.setTileResourceId(tile_resource_id);
		mThemeView.setCharacterResId(character_resource_id);
		mThemeView.setContentBgColor(bgColor);
		mThemeView.setAlpha(alpha);
		mThemeView.measure(width, height);
		mThemeView.layout(0, 0, width, height);

		Bitmap result = mThemeView.getDrawingCache();

		// If enabling the cache did not produce a bitmap, it is built explicitly and read again.
		if (result == null) {
			mThemeView.buildDrawingCache();
			result = mThemeView.getDrawingCache();
			mThemeView.destroyDrawingCache();
		}

		return result;
	}

	/**
	 * Draws only the tile strip, max_headerHeight wide, for the header part of the widget.
	 */
	public static Bitmap makeBgViewHeader(Context context, int appWidgetId, int width, int height, int max_headerHeight, int baseHeaderHeight, float[] radius, float[] radius2) {

		HeaderAppWidgetThemeView mThemeView = new HeaderAppWidgetThemeView(context);
		mThemeView.setDrawingCacheEnabled(true);
		mThemeView.setTileRoundedCorner(radius);

		Rect tileRect = new Rect(0, 0, max_headerHeight, height);

		mThemeView.setTileRect(tileRect);

		SharedPreferences prefs = PreferenceUtils.getAppWidgetSharedPreference(context, appWidgetId);
		int alpha = prefs.getInt("app_widget_progress_transparency", 40);
		int themeIndex = prefs.getInt("app_widget_theme", 0);

		// The header uses double the alpha of the other backgrounds: the default 40 gives 40 * 255
		// * 2 / 100 = 204.
		alpha = (alpha * 255 * 2) / 100;

		int colorResId[] = ConvertTextToImageHelper.BACKGORUND_COLOR;
		int tile_resource_id = ConvertTextToImage.convertImageToImageId(context, themeIndex, 26);
		int bgColor = context.getResources().getColor(colorResId[themeIndex]);

		mThemeView.setTileResourceId(tile_resource_id);
		mThemeView.setContentBgColor(bgColor);
		mThemeView.setAlpha(alpha);

		// Measured and laid out at the strip's width, not the full widget width.
		mThemeView.measure(max_headerHeight, height);
		mThemeView.layout(0, 0, max_headerHeight, height);

		Bitmap result = mThemeView.getDrawingCache();

		if (result == null) {
			mThemeView.buildDrawingCache();
			result = mThemeView.getDrawingCache();
			mThemeView.destroyDrawingCache();
		}

		return result;
	}

	/**
	 * Classifies a row: a null event means a date title, anything else an event row. An invalid
	 * position throws, since it is read from the list without a check.
	 */
	public int getItemViewType(int position) {

		int type = -1;
		AgendaModel agenda = mAgendas.get(position);
		if (agenda.event == null)
			type = AgendaModelSet.VIEW_TYPE_TITLE;
		else
			type = AgendaModelSet.VIEW_TYPE_CONTENT;

		return type;
	}
}
