/*
 * Loads the events shown for a range of days. Event instances come from the platform calendar
 * provider and holidays from the app's own provider, and each cursor row becomes an Event or
 * HolidayEvent added to one shared list. loadEvents drives the path: it drops stale requests, puts
 * the color column name into the shared projection, runs instanceQuery and holidaysQuery, then
 * hands both cursors to the build methods and closes them. The color column name is detected once
 * and cached in a static field, and every load rewrites the static projection array. Event also
 * carries its own fields across a Parcel, writing and reading them in one fixed order.
 */
package net.daum.android.solcalendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.provider.Contract;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.LunarUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class Event extends AbstractEventModel {
	private static final String TAG = "Event";

	public String description;
	public int startTime;
	public int endTime;
	public String location;
	public boolean isLunarRepeat;
	public String organizer;
	public boolean guestsCanModify;

	public int selfAttendeeStatus;
	public boolean hasAttendee;

	public String calendarAccessLevel;
	public String ownerAccount;
	public boolean isOrganizer;

	public boolean hasAlarm;

	public Event() {
	}

	/**
	 * Reads the own fields after the base ones, in writeToParcel's order, so an Event handed to
	 * another screen comes back whole.
	 */
	public Event(Parcel in) {
		super(in);
		description = in.readString();
		startTime = in.readInt();
		endTime = in.readInt();
		location = in.readString();
		organizer = in.readString();
		selfAttendeeStatus = in.readInt();
		calendarAccessLevel = in.readString();
		ownerAccount = in.readString();
		// Sized to the five flags written at the end of writeToParcel; each flag's index here must
		// match its position in that array.
		boolean[] flags = new boolean[5];
		in.readBooleanArray(flags);
		isLunarRepeat = flags[0];
		guestsCanModify = flags[1];
		hasAttendee = flags[2];
		isOrganizer = flags[3];
		hasAlarm = flags[4];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(description);
		dest.writeInt(startTime);
		dest.writeInt(endTime);
		dest.writeString(location);
		dest.writeString(organizer);
		dest.writeInt(selfAttendeeStatus);
		dest.writeString(calendarAccessLevel);
		dest.writeString(ownerAccount);
		// The booleans go last as one array; a new flag must take the same position here and in
		// the Parcel constructor, or later values shift.
		dest.writeBooleanArray(new boolean[] { isLunarRepeat, guestsCanModify, hasAttendee, isOrganizer, hasAlarm });
	}

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	/**
	 * The projection to use when querying instances to build a list of events
	 */
	private static final String EVENT_PROJECTION[] = new String[] {
			"title", // 0
			"description", // 1
			"eventLocation", // 2
			"allDay", // 3
			"displayColor", // 4 replaced by the detected color column name
			"eventTimezone", // 5
			"event_id", // 6
			"begin", // 7
			"end", // 8
			"_id", // 9
			"startDay", // 10
			"endDay", // 11
			"startMinute", // 12
			"endMinute", // 13
			"hasAlarm", // 14
			"rrule", // 15
			"rdate", // 16
			"selfAttendeeStatus", // 17
			"organizer",	// 18
			"guestsCanModify", // 19
			CompatibleCalendarContract.Calendars.CALENDAR_TIME_ZONE, // 20
			"duration",	// 21
			CompatibleCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,// 22
			"ownerAccount",	// 23
			"hasAttendeeData",// 24
			"calendar_id" // 25
	};
	
	/**
	 * Each index below is its column's position in EVENT_PROJECTION; reordering the projection
	 * without updating these makes generateEventFromCursor read the wrong columns.
	 */
	private static final int PROJECTION_INDEX_TITLE = 0;
	private static final int PROJECTION_INDEX_DESCRIPTION = 1;
	private static final int PROJECTION_INDEX_EVENT_LOCATION = 2;
	private static final int PROJECTION_INDEX_ALL_DAY = 3;
	private static final int PROJECTION_INDEX_COLOR = 4;
	private static final int PROJECTION_INDEX_TIMEZONE = 5;
	private static final int PROJECTION_INDEX_EVENT_ID = 6;
	private static final int PROJECTION_INDEX_BEGIN = 7;
	private static final int PROJECTION_INDEX_END = 8;
	private static final int PROJECTION_INDEX_START_DAY = 10;
	private static final int PROJECTION_INDEX_END_DAY = 11;
	private static final int PROJECTION_INDEX_START_MINUTE = 12;
	private static final int PROJECTION_INDEX_END_MINUTE = 13;
	private static final int PROJECTION_INDEX_HAS_ALARM = 14;
	private static final int PROJECTION_INDEX_RRULE = 15;
	private static final int PROJECTION_INDEX_RDATE = 16;
	private static final int PROJECTION_INDEX_SELF_ATTENDEE_STATUS = 17;
	private static final int PROJECTION_INDEX_ORGANIZER = 18;
	private static final int PROJECTION_INDEX_GUESTS_CAN_MODIFY = 19;
	private static final int PROJECTION_INDEX_CALENDAR_TIME_ZONE = 20;
	private static final int PROJECTION_INDEX_DURATION = 21;
	private static final int PROJECTION_INDEX_CALENDAR_ACCESS_LEVEL = 22;
	private static final int PROJECTION_INDEX_OWNER_ACCOUNT = 23;
	private static final int PROJECTION_INDEX_HAS_ATTENDEE_DATA = 24;
	private static final int PROJECTION_INDEX_CALENDAR_ID = 25;
	
	/**
	 * Filled lazily by getEventColorColumnName and kept for the life of the process; once set, it
	 * is never probed again.
	 */
	private static String EVENT_COLOR_COLUMN_NAME = null;

	private static final String DISPLAY_AS_ALLDAY = "dispAllday";
	private static final String EVENTS_WHERE = DISPLAY_AS_ALLDAY + "=0";
	private static final String ALLDAY_WHERE = DISPLAY_AS_ALLDAY + "=1";
	
	private static final String SORT_ALLDAY_BY = //
	"startDay ASC, " //
			+ "endDay DESC, " //
			+ "title ASC";

	/**
	 * All-day instances come first, then earlier begins, then the longer instance among equal
	 * begins, then title.
	 */
	private static final String SORT_EVENTS_BY =//
	"allDay DESC, "//
			+ "begin ASC, "//
			+ "end DESC, "//
			+ "title ASC";

	public static final String SORT_HEVENTS_BY = //
	"startms ASC, " //
			+ "endms DESC, " //
			+ "title ASC";

	/**
	 * The projection to use when querying instances to build a list of HEvents
	 */
	public static final String HEVENT_PROJECTION[] = new String[] {
		"_id", // 0
		"title", // 1
		"startms", // 2
		"endms", // 3
		"startday", // 4
		"endday", // 5
		"dayoff", // 6
		"country", // 7
	};
	
	/**
	 * Positions of the columns in HEVENT_PROJECTION, read by generateHolidayEventFromCursor.
	 */
	private static final int HPROJECTION_INDEX_ID = 0;
	private static final int HPROJECTION_INDEX_TITLE = 1;
	private static final int HPROJECTION_INDEX_STARTMILLIS = 2;
	private static final int HPROJECTION_INDEX_ENDMILLIS = 3;
	private static final int HPROJECTION_INDEX_STARTDAY = 4;
	private static final int HPROJECTION_INDEX_ENDDAY = 5;
	private static final int HPROJECTION_INDEX_DAYOFF = 6;
	private static final int HPROJECTION_INDEX_COUNTRY = 7;

	@Override
	public String toString() {
		
		return "id=" + id
				+ ", title=" + title 
				+ ", allDay=" + allDay
				+ ". startDay=" + startDay
				+ ",endDay=" + endDay
				+ ",startTime=" + startTime
				+ ", endTime=" + endTime
				+ ", startMillis=" + startMillis
				+ ", endMills=" + endMillis;
	}
	
	/**
	 * Probes the instances table for displayColor, calendar_color and color, in that order, and
	 * takes the first one found. If none is found it guesses from the SDK level: 16 or higher
	 * gives displayColor, 11 to 15 gives calendar_color, and 10 or lower gives color. Synchronized
	 * so only one thread runs the detection, and the result is cached even when it is only a
	 * guess.
	 */
	public static synchronized String getEventColorColumnName(ContentResolver cr) {
		if (EVENT_COLOR_COLUMN_NAME == null) {
			if (containsColumn(cr, "displayColor")) {
				EVENT_COLOR_COLUMN_NAME = "displayColor";
			}else if (containsColumn(cr, "calendar_color")) {
				EVENT_COLOR_COLUMN_NAME = "calendar_color";
			} else if (containsColumn(cr, "color")) {
				EVENT_COLOR_COLUMN_NAME = "color";
			}
			
			// Fall back to a guess based on the platform version
			if (EVENT_COLOR_COLUMN_NAME == null) {
				if(Build.VERSION.SDK_INT >= 16) {
					EVENT_COLOR_COLUMN_NAME = "displayColor";
				} else if(Build.VERSION.SDK_INT > 10) {
					EVENT_COLOR_COLUMN_NAME = "calendar_color";
				} else {
					EVENT_COLOR_COLUMN_NAME = "color";
				}
			}
			
			DebugUtils.d(TAG, "event color : " + EVENT_COLOR_COLUMN_NAME);
		}
		return EVENT_COLOR_COLUMN_NAME;
	}
	
	/**
	 * Asks for this single column over the day range 0 to 0, which needs no rows, and answers true
	 * only when the cursor's first column has the same name. Any exception from the query is
	 * logged and counts as absent, and the cursor is closed in every case, including the early
	 * returns.
	 */
	private static boolean containsColumn(ContentResolver cr, String columnName) {
		Uri.Builder builder = CompatibleCalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
		ContentUris.appendId(builder, 0);
		ContentUris.appendId(builder, 0);
		Uri uri = builder.build();
		Cursor cursor = null;
		
		try {
			cursor = cr.query(uri, new String[] { columnName }, null, null, null);
			
			if (cursor != null && (cursor.getColumnCount() > 0 && columnName.equals(cursor.getColumnName(0)))) {
				return true;
			} else {
				return false;
			}
			
		} catch (Throwable e) {
			DebugUtils.d(TAG, e);
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return false;
	}

	/**
	 * Reads every column name of the instances table through a null projection; it is used only to
	 * enrich the error message in loadEvents. Returns null both when the query gives no cursor and
	 * when reading the names throws.
	 */
	private static String[] getEventColumnNames(ContentResolver cr) {
		String[] columnNames = null;
		Uri uri = getEmptyCalendarContentUri();
		Cursor cursor = cr.query(uri, null, null,
				null, null);
		
		if (cursor == null) {
			DebugUtils.w(TAG, "Failed to open cursor.");
			return null;
		}

		try {
			columnNames = cursor.getColumnNames();
		} catch (Throwable e) {
			DebugUtils.d(TAG, e);
		} finally {
			cursor.close();
		}
		
		return columnNames;
	}

	/**
	 * Returns a content uri that will returns empty cursor always.
	 */
	private static Uri getEmptyCalendarContentUri() {
		Uri.Builder builder = CompatibleCalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
		ContentUris.appendId(builder, 0);
		ContentUris.appendId(builder, 0);
		return builder.build();
	}

	/**
	 * Fills events with the instances and holidays overlapping days startDay to startDay + days -
	 * 1. The list is cleared first, so a request whose requestId no longer matches sequenceNumber
	 * leaves it empty rather than holding older results.
	 */
	public static void loadEvents(Context context, ArrayList<AbstractEventModel> events, int startDay, int days,
			int requestId, AtomicInteger sequenceNumber) {
		

		events.clear();

		// A newer request has changed the sequence number, so this result would be stale and
		// nothing is queried.
		if (requestId != sequenceNumber.get()) {
			return;
		}

		final ContentResolver contentResolver = context.getContentResolver();
		
		// Writes the detected name into the static projection before any query runs.
		EVENT_PROJECTION[PROJECTION_INDEX_COLOR] = getEventColorColumnName(contentResolver);

		Cursor cEvents = null;
		Cursor cHEvents = null;

		try {
			// The last day is inclusive: for example, startDay 2456000 with days 7 gives endDay
			// 2456006.
			int endDay = startDay + days - 1;
			try {
			// Query for all events for the given range
			cEvents = instanceQuery(contentResolver,
					EVENT_PROJECTION, startDay, endDay, EVENTS_WHERE, null,
					SORT_EVENTS_BY);
			
			cHEvents = holidaysQuery(contentResolver, HEVENT_PROJECTION, startDay, endDay, SORT_HEVENTS_BY);
			
			// Events are added first, and holidays are then inserted at the front, so the final
			// list holds holidays before events.
			buildEventsFromCursor(events, cEvents, context, startDay, endDay);
			buildHolidayEventsFromCursor(events, cHEvents, context, startDay, endDay);
			
			} catch (IllegalArgumentException e) {
				String message = "Failed to find event color column name.";
				
				try {
					String[] columnNames = getEventColumnNames(contentResolver);
					
					if (columnNames != null) {
						message += " Available column names: " + TextUtils.join(",", columnNames);
					} else {
						message += " No columns available.";
					}
				} catch (Throwable e2) {
					DebugUtils.e(TAG, e2);
				}
				
				DebugUtils.e(TAG, e, message);
			} catch (Throwable e) {
				DebugUtils.e(TAG, e, String.format("startDay : %d, days : %d, requestId : %d" , startDay, days, requestId));
			}
		} finally {
			if (cEvents != null) {
				cEvents.close();
			}
			if (cHEvents != null) {
				cHEvents.close();
			}
		}
	}

	/**
	 * Queries the instances of visible calendars between startDay and endDay.
	 * 
	 * @param contentResolver
	 * @param projection
	 * @param startDay
	 * @param endDay
	 * @param whereString
	 *            not applied to the query
	 * @param args
	 *            not applied to the query
	 * @param sortOrder
	 * @return Cursor to Calendar DB
	 */
	private static final Cursor instanceQuery(ContentResolver contentResolver,
			String[] projection, int startDay, int endDay,
			String whereString, String[] args, String sortOrder) {
		String WHERE_CALENDARS_SELECTED = CompatibleCalendarContract.Calendars.VISIBLE + "=1";
		final String DEFAULT_SORT_ORDER = "begin ASC";
		
		String where = WHERE_CALENDARS_SELECTED;
		Uri.Builder builder = CompatibleCalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
		// The day range goes into the URI path as start, then end, which is the form the by-day
		// instances URI takes.
		ContentUris.appendId(builder, startDay);
		ContentUris.appendId(builder, endDay);
		return contentResolver.query(builder.build(), projection,
				where,
				null, (sortOrder == null) ? DEFAULT_SORT_ORDER : sortOrder);
	}

	/**
	 * Turns each row into an Event and appends it when its days overlap startDay to endDay
	 * inclusive. A null list or cursor, or an empty cursor, adds nothing.
	 */
	public static void buildEventsFromCursor(ArrayList<AbstractEventModel> events, Cursor cEvents,
			Context context, int startDay, int endDay) {
		if (cEvents == null || events == null) {
			return;
		}

		final int count = cEvents.getCount();
		

		if (count == 0) {
			return;
		}
		
		// Rewinds to before the first row, so the loop reads every row even if the cursor was
		// moved earlier.
		cEvents.moveToPosition(-1);

		while (cEvents.moveToNext()) {
			Event e = generateEventFromCursor(context, cEvents);
			
			// Any overlap is kept: with a range of 100 to 106, an event on days 98 to 100 is kept
			// and one on days 107 to 108 is dropped.
			if ((e.startDay > endDay || e.endDay < startDay) == false) {
				events.add(e);
			}
		}
	}

	/**
	 * Copies one instance row into a new Event through the PROJECTION_INDEX constants, so the
	 * cursor must have been queried with EVENT_PROJECTION.
	 */
	private static Event generateEventFromCursor(Context context,
            Cursor cEvents) {
	    
		Event e = new Event();
		e.id = cEvents.getLong(PROJECTION_INDEX_EVENT_ID);
		e.title = cEvents.getString(PROJECTION_INDEX_TITLE);
		e.description = cEvents.getString(PROJECTION_INDEX_DESCRIPTION);
		e.location = cEvents.getString(Event.PROJECTION_INDEX_EVENT_LOCATION);
		e.allDay = cEvents.getInt(Event.PROJECTION_INDEX_ALL_DAY) != 0;
		e.organizer = cEvents.getString(PROJECTION_INDEX_ORGANIZER);
		e.guestsCanModify = cEvents.getInt(PROJECTION_INDEX_GUESTS_CAN_MODIFY) != 0;
		// The provider color is passed to PreferenceUtils together with the calendar id, and
		// whatever it returns becomes the color.
		e.color = PreferenceUtils.getUserDefinedCalendarColor(cEvents.getLong(PROJECTION_INDEX_CALENDAR_ID), cEvents.getInt(PROJECTION_INDEX_COLOR));
		
		long eventStart = cEvents.getLong(Event.PROJECTION_INDEX_BEGIN);
		long eventEnd = cEvents.getLong(Event.PROJECTION_INDEX_END);
		
		e.startMillis = eventStart;
		// startTime and endTime hold the minute of the day from startMinute and endMinute, while
		// startMillis and endMillis keep the exact times.
		e.startTime = cEvents.getInt(PROJECTION_INDEX_START_MINUTE);
		e.startDay = cEvents.getInt(PROJECTION_INDEX_START_DAY);
		
		e.endMillis = eventEnd;
		e.endTime = cEvents.getInt(PROJECTION_INDEX_END_MINUTE);
		e.endDay = cEvents.getInt(PROJECTION_INDEX_END_DAY);
		
		e.selfAttendeeStatus = cEvents.getInt(PROJECTION_INDEX_SELF_ATTENDEE_STATUS);
		
		e.hasAlarm = cEvents.getInt(PROJECTION_INDEX_HAS_ALARM) != 0;
	
		// True only when the row has a nonzero self-attendee status and also reports attendee
		// data.
		e.hasAttendee = e.selfAttendeeStatus != 0 && cEvents.getInt(PROJECTION_INDEX_HAS_ATTENDEE_DATA) != 0;
		
		String rdate = cEvents.getString(PROJECTION_INDEX_RDATE);
		
		// The lunar-repeat flag is worked out from the rdate text and the lunar offset for this
		// context.
		e.isLunarRepeat = LunarUtils.isLunarRepeat(rdate, TimeUtils.getOffsetForLunar(context));
	
		e.calendarAccessLevel = cEvents.getString(PROJECTION_INDEX_CALENDAR_ACCESS_LEVEL);
		e.ownerAccount = cEvents.getString(PROJECTION_INDEX_OWNER_ACCOUNT);
		
		
		if((TextUtils.isEmpty(e.organizer) || TextUtils.isEmpty(e.ownerAccount))) {
			e.isOrganizer = true;
		} else {
			e.isOrganizer = e.ownerAccount.equalsIgnoreCase(e.organizer);
		}
		
		return e;
    }

	/**
	 * Same query as holidaysQuery, but the country clause is joined to the day range with or
	 * instead of and.
	 */
	public static final Cursor holidaysQueryWithInvisibleCalendar(ContentResolver contentResolver, String[] projection, int startDay, int endDay, String sortOrder) {
		return holidaysQuery(contentResolver, projection, startDay, endDay, sortOrder, true);
	}
	
	public static final Cursor holidaysQuery(ContentResolver contentResolver, String[] projection, int startDay, int endDay, String sortOrder) {
		return holidaysQuery(contentResolver, projection, startDay, endDay, sortOrder, false);
	}
	
	private static final Cursor holidaysQuery(ContentResolver contentResolver, String[] projection, int startDay, int endDay, String sortOrder, boolean queryWithInVisibleCalendar) {
		// In SQL, and binds tighter than or. The or form therefore matches holidays of visible
		// countries on any day, plus holidays of any country inside the range. The and form
		// matches only visible countries' holidays lying wholly within startDay to endDay.
		String whereString = "country in ( select code from holidaycalendar where visible =  ?) " + 
				(queryWithInVisibleCalendar ? "or " : "and ")+
				"startday >= ? and " +
				"endday <= ?";
		// Bound in order to the three placeholders: the visible flag, the first day and the last
		// day.
		String[] args = { "1", Integer.toString(startDay), Integer.toString(endDay) };
		
		return contentResolver.query(Contract.HolidayEvent.contentUri, projection,
				whereString,
				args, sortOrder);
	}
	
	/**
	 * Each holiday overlapping the range is inserted at index 0, so holidays end up ahead of
	 * everything already in the list and in reverse cursor order: for rows A then B, the list
	 * starts B, A.
	 */
	public static void buildHolidayEventsFromCursor(ArrayList<AbstractEventModel> events, Cursor cEvents,
			Context context, int startDay, int endDay) {
		

		if (cEvents == null || events == null) {
			return;
		}

		final int count = cEvents.getCount();

		if (count == 0) {
			return;
		}

		cEvents.moveToPosition(-1);
		while (cEvents.moveToNext()) {
			HolidayEvent e = generateHolidayEventFromCursor(context, cEvents);
			if ((e.startDay > endDay || e.endDay < startDay) == false) {
				events.add(0, e);
			}
		}
	}
	
	
    /**
     * Builds a HolidayEvent from a HEVENT_PROJECTION row; it is always all-day, and its color
     * depends only on whether dayOff equals 1.
     */
    private static HolidayEvent generateHolidayEventFromCursor(Context context,
			Cursor cEvents) {
	    HolidayEvent e = new HolidayEvent();
	    e.id = cEvents.getLong(HPROJECTION_INDEX_ID);
		e.title = cEvents.getString(HPROJECTION_INDEX_TITLE);
		e.country = cEvents.getString(Event.HPROJECTION_INDEX_COUNTRY);
		e.dayOff = cEvents.getInt(Event.HPROJECTION_INDEX_DAYOFF);
		e.startDay = cEvents.getInt(Event.HPROJECTION_INDEX_STARTDAY);
		e.endDay = cEvents.getInt(Event.HPROJECTION_INDEX_ENDDAY);
		e.startMillis = cEvents.getLong(Event.HPROJECTION_INDEX_STARTMILLIS);
		e.endMillis = cEvents.getLong(Event.HPROJECTION_INDEX_ENDMILLIS);
		e.allDay = true;
		e.color = (e.dayOff == 1) ? 0xf55353 : 0x4b4c4e;
	    
	    return e;
    }
}
