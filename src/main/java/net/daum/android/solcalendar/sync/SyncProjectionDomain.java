/*
 * Lists the column projections passed to calendar-provider queries during sync, one array per
 * table and purpose. Callers that read columns by position depend on the order of each array,
 * while ReminderSyncContentHelper reads REMINDER_ALL by column name.
 */
package net.daum.android.solcalendar.sync;

import android.provider.BaseColumns;

import com.android.internal.provider.CompatibleCalendarContract;

public class SyncProjectionDomain {

	/**
	 * Full calendar row for sync, ending with the CTAG column so the stored server tag is read
	 * together with the row.
	 */
	public static final String[] CALENDAR_ALL = { 
		BaseColumns._ID,
            CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            "ownerAccount",
            CompatibleCalendarContract.Calendars.CALENDAR_COLOR,
            CompatibleCalendarContract.Calendars.CAN_ORGANIZER_RESPOND,
            CompatibleCalendarContract.Calendars.CALENDAR_LOCATION,
            CompatibleCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CompatibleCalendarContract.Calendars.VISIBLE,
            CompatibleCalendarContract.Calendars.ACCOUNT_NAME,
            CompatibleCalendarContract.Calendars.ACCOUNT_TYPE,
            CompatibleCalendarContract.Calendars.DIRTY,
            CompatibleCalendarContract.Calendars.DELETED, 
            "sync_events",
            "_sync_id",
            SyncDataContract.CalendarsSyncData.CTAG
    };

	/**
	 * A smaller calendar projection carrying access level, visibility, dirty flag, account and
	 * sync_events.
	 */
	public static final String[] CALENDAR_SYNC_ACTIVATED = { 
        BaseColumns._ID,
        CompatibleCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CompatibleCalendarContract.Calendars.VISIBLE,
        CompatibleCalendarContract.Calendars.DIRTY,
        CompatibleCalendarContract.Calendars.ACCOUNT_TYPE,
        CompatibleCalendarContract.Calendars.ACCOUNT_NAME,
        "sync_events"
    };

	/**
	 * The keys needed to match local events with server ones: row id, _sync_id, deleted and dirty
	 * flags, calendar, status, original_id for exceptions, and the stored ETAG.
	 */
	public static final String[] EVENT_SYNC_KEY = { 
		BaseColumns._ID,
		"_sync_id",
		CompatibleCalendarContract.Events.DELETED,
		CompatibleCalendarContract.Events.DIRTY,
		"calendar_id", 
		CompatibleCalendarContract.Events.ACCOUNT_TYPE,
		"eventStatus",
		"original_id",
		SyncDataContract.EventsSyncData.ETAG
	};

	public static final String[] ATTENDEE_ALL = { 
		BaseColumns._ID, 
		"event_id", 
		"attendeeName", 
		"attendeeEmail", 
		"attendeeType",
		"attendeeRelationship",
		"attendeeStatus"
	};

	/**
	 * Used by getRemindersForSync; the "minutes" column becomes ReminderValue.minute.
	 */
	public static final String[] REMINDER_ALL = { 
		BaseColumns._ID, 
		"event_id", 
		"minutes", 
		"method"
	};

	/**
	 * Event fields read when building an ICS body, including recurrence rules and dates, timezone,
	 * attendee and alarm flags.
	 */
	public static final String[] EVENT_CREATE_ICS = { 
		"calendar_id", 
		BaseColumns._ID,
		"_sync_id",
		"title", 
		"description",
		"dtstart", 
		"dtend", 
		"eventTimezone",
		"duration", 
		"eventLocation", 
		"rrule", 
		"rdate", 
		"exrule", 
		"exdate", 
		"hasAttendeeData", 
		"hasAlarm", 
		"eventStatus",
		"organizer",
		"allDay"
	};

	/**
	 * Only the row id and owning calendar, for lookups that need nothing more.
	 */
	public static final String[] EVENT_MIN = { 
		BaseColumns._ID, 
		"calendar_id"
	};
}
