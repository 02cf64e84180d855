// Stand-in for the platform-internal calendar contract (not public API, not served): the tables and
// columns the app names, each taken from the public android.provider.CalendarContract.
package com.android.internal.provider;

import android.net.Uri;
import android.provider.CalendarContract;

public final class CompatibleCalendarContract {
    private CompatibleCalendarContract() {
    }

    public static final class Events {
        public static final Uri CONTENT_URI = CalendarContract.Events.CONTENT_URI;
        public static final String ACCESS_LEVEL = CalendarContract.Events.ACCESS_LEVEL;
        public static final String ORIGINAL_SYNC_ID = CalendarContract.Events.ORIGINAL_SYNC_ID;
        public static final String DIRTY = CalendarContract.Events.DIRTY;
        public static final String DELETED = CalendarContract.Events.DELETED;
        public static final String ACCOUNT_NAME = CalendarContract.Events.ACCOUNT_NAME;
        public static final String ACCOUNT_TYPE = CalendarContract.Events.ACCOUNT_TYPE;
        public static final String SYNC_DATA1 = CalendarContract.Events.SYNC_DATA1;
    }

    public static final class Calendars {
        public static final Uri CONTENT_URI = CalendarContract.Calendars.CONTENT_URI;
        public static final String ACCOUNT_NAME = CalendarContract.Calendars.ACCOUNT_NAME;
        public static final String ACCOUNT_TYPE = CalendarContract.Calendars.ACCOUNT_TYPE;
        public static final String CALENDAR_ACCESS_LEVEL = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
        public static final String CALENDAR_COLOR = CalendarContract.Calendars.CALENDAR_COLOR;
        public static final String CALENDAR_DISPLAY_NAME = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
        public static final String CALENDAR_LOCATION = CalendarContract.Calendars.CALENDAR_LOCATION;
        public static final String CALENDAR_TIME_ZONE = CalendarContract.Calendars.CALENDAR_TIME_ZONE;
        public static final String CAL_SYNC1 = CalendarContract.Calendars.CAL_SYNC1;
        public static final String CAN_ORGANIZER_RESPOND = CalendarContract.Calendars.CAN_ORGANIZER_RESPOND;
        public static final String DELETED = CalendarContract.Calendars.DELETED;
        public static final String DIRTY = CalendarContract.Calendars.DIRTY;
        public static final String VISIBLE = CalendarContract.Calendars.VISIBLE;
    }

    public static final class Attendees {
        public static final Uri CONTENT_URI = CalendarContract.Attendees.CONTENT_URI;
    }

    public static final class Reminders {
        public static final Uri CONTENT_URI = CalendarContract.Reminders.CONTENT_URI;
    }

    public static final class Instances {
        public static final Uri CONTENT_BY_DAY_URI = CalendarContract.Instances.CONTENT_BY_DAY_URI;
    }

    public static final class CalendarAlerts {
        public static final Uri CONTENT_URI_BY_INSTANCE = CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE;
        public static final String CALENDAR_COLOR = CalendarContract.CalendarAlerts.CALENDAR_COLOR;
    }
}
