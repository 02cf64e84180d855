/*
 * Reads and writes holiday calendars and holiday events through the app's content provider. Events
 * are tied to a calendar by the country code string rather than by row id. updateHolidayCalendar
 * replaces a country's events and then records the new update stamp on its calendar row.
 * deleteHolidayCalendar removes both the calendar row and its events. The select methods map
 * cursor columns by fixed indexes, log any exception, and return whatever rows were read before
 * it.
 */
package net.daum.android.solcalendar.holiday;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.daum.android.solcalendar.provider.Contract;
import net.daum.android.solcalendar.util.DebugUtils;

public class HolidayHelper {
	/**
	 * Entries must stay in the order of the PROJECTION_INDEX_CALENDAR constants, because rows are
	 * read by position, not by name.
	 */
	public static String[] PROJECTION_CALENDAR = new String[] {
		"_id",
		"code",
		"name",
		"visible",
		"updated",
	};
	
	private static final int PROJECTION_INDEX_CALENDAR_ID = 0;
	private static final int PROJECTION_INDEX_CALENDAR_CODE = 1;
	private static final int PROJECTION_INDEX_CALENDAR_NAME = 2;
	private static final int PROJECTION_INDEX_CALENDAR_VISIABLE = 3;
	private static final int PROJECTION_INDEX_CALENDAR_UPDATED = 4;

	/**
	 * Entries must stay in the order of the PROJECTION_INDEX_EVENT constants below.
	 */
	public final static String[] PROJECTION_EVENT = new String[] {
			"_id",
			"title",
			"startms",
			"endms",
			"startday",
			"endday",
			"dayoff",
			"country",
	};

	private static final int PROJECTION_INDEX_EVENT_ID = 0;
	private static final int PROJECTION_INDEX_EVENT_TITLE = 1;
	private static final int PROJECTION_INDEX_EVENT_STARTMILLIS = 2;
	private static final int PROJECTION_INDEX_EVENT_ENDMILLIS = 3;
	private static final int PROJECTION_INDEX_EVENT_STARTDAY = 4;
	private static final int PROJECTION_INDEX_EVENT_ENDDAY = 5;
	private static final int PROJECTION_INDEX_EVENT_DAYOFF = 6;
	private static final int PROJECTION_INDEX_EVENT_COUNTRY = 7;
	
	private static final String TAG = HolidayHelper.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Sends all calendars in a single bulkInsert call, with one ContentValues per calendar; id and
	 * updated are not written, so the provider decides both.
	 */
	public static void insertHolidayCalendars(Context context, List<HolidayCalendar> holidayCalendars) {
		List<ContentValues> listContentValues = new ArrayList<ContentValues>();
		ContentValues contentValues = null;

		for (HolidayCalendar cal : holidayCalendars) {
			contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put("code", cal.getCode());
			contentValues.put("name", cal.getName());
			contentValues.put("visible", cal.getVisible());
			listContentValues.add(contentValues);
		}

		context.getContentResolver().bulkInsert(Contract.HolidayCalendar.contentUri, listContentValues.toArray(new ContentValues[listContentValues.size()]));
	}

	/**
	 * Always returns a list, never null: a failed or null query leaves it empty, and a failure
	 * partway keeps the rows already added.
	 */
	public static List<HolidayCalendar> selectHolidayCalendars(Context context, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		List<HolidayCalendar> holidayCalendars = new ArrayList<HolidayCalendar>();

		try {
			cursor = context.getContentResolver().query(Contract.HolidayCalendar.contentUri, PROJECTION_CALENDAR, selection, selectionArgs, sortOrder);

			while (cursor.moveToNext()) {
				HolidayCalendar cal = new HolidayCalendar();
				cal.setId(cursor.getLong(PROJECTION_INDEX_CALENDAR_ID));
				cal.setCode(cursor.getString(PROJECTION_INDEX_CALENDAR_CODE));
				cal.setName(cursor.getString(PROJECTION_INDEX_CALENDAR_NAME));
				cal.setVisible(cursor.getInt(PROJECTION_INDEX_CALENDAR_VISIABLE));
				cal.setUpdated(cursor.getLong(PROJECTION_INDEX_CALENDAR_UPDATED));
				holidayCalendars.add(cal);
			}
		} catch(Exception e) {
			DebugUtils.e(TAG, e, e.getMessage());
		} finally {
			// Closing in finally releases the cursor even when mapping a row throws.
			if (cursor != null) cursor.close();
		}

		return holidayCalendars;
	}
	
	/**
	 * Maps only the current row; the caller must position the cursor, must have queried with
	 * PROJECTION_CALENDAR's column order, and still owns the cursor.
	 */
	public static HolidayCalendar buildHolidayCalendar(Cursor cursor) {
		HolidayCalendar cal = new HolidayCalendar();
		cal.setId(cursor.getLong(PROJECTION_INDEX_CALENDAR_ID));
		cal.setCode(cursor.getString(PROJECTION_INDEX_CALENDAR_CODE));
		cal.setName(cursor.getString(PROJECTION_INDEX_CALENDAR_NAME));
		cal.setVisible(cursor.getInt(PROJECTION_INDEX_CALENDAR_VISIABLE));
		cal.setUpdated(cursor.getLong(PROJECTION_INDEX_CALENDAR_UPDATED));
		
		return cal;
	}
	
	/**
	 * Being static synchronized, this method, deleteHolidayCalendar and insertHolidayEvents never
	 * interleave, so two refreshes cannot mix old and new events. The calendar's code selects the
	 * events, and its id selects the row to stamp.
	 */
	public synchronized static void updateHolidayCalendar(Context context, HolidayCalendar calendar, HolidayEventList eventList) {
		deleteHolidayEvents(context, calendar.code);
		
		insertHolidayEvents(context, eventList);
		
		Uri uri = ContentUris.withAppendedId(Contract.HolidayCalendar.contentUri, calendar.getId());
		
		ContentValues contentValues = new ContentValues();
		contentValues.clear();
		// The stamp comes from the parsed event list. It is written only after the events are
		// inserted, so if an insert throws, the row keeps its old stamp.
		contentValues.put("updated", eventList.getUpdated());
		
		context.getContentResolver().update(uri, contentValues, null, null);
	}
	
	public synchronized static void deleteHolidayCalendar(Context context, String country) {
		// The calendar row and its events are matched by the same country code.
		context.getContentResolver().delete(Contract.HolidayCalendar.contentUri, "code=?", new String[] {country});
		deleteHolidayEvents(context, country);
	}
	
	public final static String HOLIDAY_CALENDAR_VISIBLE_SELECTION = "visible=?";
	/**
	 * Selection and argument for calendars with visible set to 1, passed as the string "1".
	 */
	public final static String[] HOLIDAY_CALENDAR_VISIBLE_SELECTARGS = new String[] {"1"};

	/**
	 * Copies the inherited model fields (title, startMillis and so on), not the d-prefixed column
	 * copies; no id is sent, so the provider assigns one.
	 */
	public synchronized static void insertHolidayEvents(Context context, HolidayEventList holidayEvents) {
		List<ContentValues> listContentValues = new ArrayList<ContentValues>();
		ContentValues contentValues = null;

		for (HolidayEvent holiday : holidayEvents) {
			contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put("country" , holiday.country);
			contentValues.put("title"    , holiday.title);
			contentValues.put("dayoff"   , holiday.dayOff);
			contentValues.put("startms"  , holiday.startMillis);
			contentValues.put("endms"     , holiday.endMillis);
			contentValues.put("startday"  , holiday.startDay);
			contentValues.put("endday"    , holiday.endDay);
			listContentValues.add(contentValues);
		}

		context.getContentResolver().bulkInsert(Contract.HolidayEvent.contentUri,
				listContentValues.toArray(new ContentValues[listContentValues.size()]));
	}
	
	public static String getCountryNameByCode(String countryCode) {
		// An empty language with only a region yields the country's name in the device's default
		// display locale.
		Locale loc = new Locale("", countryCode);
		return loc.getDisplayCountry();
	}
	
	/**
	 * Deletes every event row whose country column matches; on its own it takes no lock.
	 */
	public static void deleteHolidayEvents(Context context, String country) {
		context.getContentResolver().delete(Contract.HolidayEvent.contentUri, "country=?", new String[] {country});
	}

	/**
	 * Error handling matches selectHolidayCalendars. Each event is also marked all-day and given a
	 * colour that depends on its day-off flag.
	 */
	public static List<HolidayEvent> selectHolidayEvents(Context context, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		List<HolidayEvent> holidayEvents = new ArrayList<HolidayEvent>();

		try {
			cursor = context.getContentResolver().query(Contract.HolidayEvent.contentUri, PROJECTION_EVENT, selection, selectionArgs, sortOrder);

			while (cursor.moveToNext()) {
				HolidayEvent holiday = new HolidayEvent();
				// These are direct assignments to inherited fields rather than the d-prefixed
				// setters, so the private column copies keep their default values.
				holiday.id = cursor.getLong(PROJECTION_INDEX_EVENT_ID);
				holiday.title = cursor.getString(PROJECTION_INDEX_EVENT_TITLE);
				holiday.country = cursor.getString(PROJECTION_INDEX_EVENT_COUNTRY);
				holiday.setDayOff(cursor.getInt(PROJECTION_INDEX_EVENT_DAYOFF));
				holiday.startDay = cursor.getInt(PROJECTION_INDEX_EVENT_STARTDAY);
				holiday.endDay = cursor.getInt(PROJECTION_INDEX_EVENT_ENDDAY);
				holiday.startMillis = cursor.getLong(PROJECTION_INDEX_EVENT_STARTMILLIS);
				holiday.endMillis = cursor.getLong(PROJECTION_INDEX_EVENT_ENDMILLIS);
				holiday.allDay = true;
				// A dayOff of exactly 1 selects the first colour; every other value selects the
				// second.
				holiday.color = holiday.dayOff == 1 ? 0xf55353 : 0x4b4c4e;
				holidayEvents.add(holiday);
			}
		} catch(Exception e) {
			DebugUtils.e(TAG, e, e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		return holidayEvents;
	}
}
