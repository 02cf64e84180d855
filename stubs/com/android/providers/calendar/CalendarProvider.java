// Stand-in for the phone's calendar provider (authority "com.android.calendar"; no device or
// Robolectric provides one): a plain SQLite ContentProvider with the android.provider.CalendarContract
// tables. Instances are expanded on each query through the calendarcommon2 stand-in. Callers passing
// ?caller_is_syncadapter=true write as given and delete for real; other writes mark rows dirty and
// deletes of synced events only set deleted=1, and those rows stay hidden from app queries. A removed
// account's calendars are deleted with it. After writes it keeps the alert rows of due reminders,
// sets the EVENT_REMINDER broadcast with AlarmManager and, as the platform provider does, broadcasts
// PROVIDER_CHANGED (data content://com.android.calendar) once per burst of writes.
package com.android.providers.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.CalendarCache;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.internal.calendarcommon2.RecurrenceProcessor;
import com.android.internal.calendarcommon2.RecurrenceSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {
    private static final String TAG = "CalendarProvider";
    private static final long DAY = 24 * 3600 * 1000L;
    /** Julian day of 1970-01-01. */
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private static final String[] TABLES = { "Calendars", "Events", "Reminders", "Attendees", "CalendarAlerts",
            "CalendarCache" };
    private static final String[] PATHS = { "calendars", "events", "reminders", "attendees", "calendar_alerts",
            "properties" };
    private static final int CALENDARS = 0, EVENTS = 1, REMINDERS = 2, ATTENDEES = 3, ALERTS = 4;
    /** Match codes: table index, table index + ID for "/#", and the three computed URIs. */
    private static final int ID = 10, ALERTS_BY_INSTANCE = 20, INSTANCES = 21, INSTANCES_BY_DAY = 22;

    private static final String[] CALENDAR_COLS = {
            Calendars.ACCOUNT_NAME + " TEXT", Calendars.ACCOUNT_TYPE + " TEXT",
            Calendars._SYNC_ID + " TEXT", Calendars.DIRTY + " INTEGER DEFAULT 0", Calendars.DELETED + " INTEGER DEFAULT 0",
            Calendars.NAME + " TEXT", Calendars.CALENDAR_DISPLAY_NAME + " TEXT", Calendars.CALENDAR_COLOR + " INTEGER",
            Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER", Calendars.VISIBLE + " INTEGER DEFAULT 1",
            Calendars.SYNC_EVENTS + " INTEGER DEFAULT 0", Calendars.CALENDAR_LOCATION + " TEXT",
            Calendars.CALENDAR_TIME_ZONE + " TEXT", Calendars.OWNER_ACCOUNT + " TEXT",
            Calendars.CAN_ORGANIZER_RESPOND + " INTEGER DEFAULT 1", Calendars.MAX_REMINDERS + " INTEGER DEFAULT 5",
            Calendars.ALLOWED_REMINDERS + " TEXT DEFAULT '0,1'", Calendars.IS_PRIMARY + " INTEGER",
            Calendars.CAL_SYNC1 + " TEXT", Calendars.CAL_SYNC2 + " TEXT", Calendars.CAL_SYNC3 + " TEXT",
            Calendars.CAL_SYNC4 + " TEXT", Calendars.CAL_SYNC5 + " TEXT", Calendars.CAL_SYNC6 + " TEXT",
            Calendars.CAL_SYNC7 + " TEXT", Calendars.CAL_SYNC8 + " TEXT", Calendars.CAL_SYNC9 + " TEXT",
            Calendars.CAL_SYNC10 + " TEXT" };

    private static final String[] EVENT_COLS = {
            Events._SYNC_ID + " TEXT", Events.DIRTY + " INTEGER DEFAULT 0", Events.DELETED + " INTEGER DEFAULT 0",
            Events.CALENDAR_ID + " INTEGER NOT NULL", Events.TITLE + " TEXT", Events.EVENT_LOCATION + " TEXT",
            Events.DESCRIPTION + " TEXT", Events.EVENT_COLOR + " INTEGER", Events.STATUS + " INTEGER",
            Events.SELF_ATTENDEE_STATUS + " INTEGER DEFAULT 0", Events.DTSTART + " INTEGER", Events.DTEND + " INTEGER",
            Events.EVENT_TIMEZONE + " TEXT", Events.DURATION + " TEXT", Events.ALL_DAY + " INTEGER DEFAULT 0",
            Events.ACCESS_LEVEL + " INTEGER DEFAULT 0", Events.AVAILABILITY + " INTEGER DEFAULT 0",
            Events.HAS_ALARM + " INTEGER DEFAULT 0", Events.RRULE + " TEXT", Events.RDATE + " TEXT",
            Events.EXRULE + " TEXT", Events.EXDATE + " TEXT", Events.ORIGINAL_ID + " INTEGER",
            Events.ORIGINAL_SYNC_ID + " TEXT", Events.ORIGINAL_INSTANCE_TIME + " INTEGER",
            Events.ORIGINAL_ALL_DAY + " INTEGER", Events.HAS_ATTENDEE_DATA + " INTEGER DEFAULT 0",
            Events.GUESTS_CAN_MODIFY + " INTEGER DEFAULT 0", Events.GUESTS_CAN_INVITE_OTHERS + " INTEGER DEFAULT 1",
            Events.GUESTS_CAN_SEE_GUESTS + " INTEGER DEFAULT 1", Events.ORGANIZER + " TEXT",
            Events.LAST_SYNCED + " INTEGER DEFAULT 0",
            Events.SYNC_DATA1 + " TEXT", Events.SYNC_DATA2 + " TEXT", Events.SYNC_DATA3 + " TEXT",
            Events.SYNC_DATA4 + " TEXT", Events.SYNC_DATA5 + " TEXT", Events.SYNC_DATA6 + " TEXT",
            Events.SYNC_DATA7 + " TEXT", Events.SYNC_DATA8 + " TEXT", Events.SYNC_DATA9 + " TEXT",
            Events.SYNC_DATA10 + " TEXT" };

    private static final String[] REMINDER_COLS = {
            Reminders.EVENT_ID + " INTEGER", Reminders.MINUTES + " INTEGER DEFAULT -1",
            Reminders.METHOD + " INTEGER DEFAULT 0" };

    private static final String[] ATTENDEE_COLS = {
            Attendees.EVENT_ID + " INTEGER", Attendees.ATTENDEE_NAME + " TEXT", Attendees.ATTENDEE_EMAIL + " TEXT",
            Attendees.ATTENDEE_STATUS + " INTEGER DEFAULT 0", Attendees.ATTENDEE_RELATIONSHIP + " INTEGER DEFAULT 0",
            Attendees.ATTENDEE_TYPE + " INTEGER DEFAULT 0" };

    private static final String[] ALERT_COLS = {
            CalendarAlerts.EVENT_ID + " INTEGER", CalendarAlerts.BEGIN + " INTEGER", CalendarAlerts.END + " INTEGER",
            CalendarAlerts.ALARM_TIME + " INTEGER", CalendarAlerts.CREATION_TIME + " INTEGER DEFAULT 0",
            CalendarAlerts.RECEIVED_TIME + " INTEGER DEFAULT 0", CalendarAlerts.NOTIFY_TIME + " INTEGER DEFAULT 0",
            CalendarAlerts.STATE + " INTEGER", CalendarAlerts.MINUTES + " INTEGER" };

    private static final String[] INSTANCE_COLS = {
            Instances.EVENT_ID + " INTEGER", Instances.BEGIN + " INTEGER", Instances.END + " INTEGER",
            Instances.START_DAY + " INTEGER", Instances.END_DAY + " INTEGER",
            Instances.START_MINUTE + " INTEGER", Instances.END_MINUTE + " INTEGER" };

    /** CalendarCache: the zone instances are expanded in ("auto" = the device zone, "home" = timezoneInstances). */
    private static final String[] CACHE_COLS = { CalendarCache.KEY + " TEXT UNIQUE", CalendarCache.VALUE + " TEXT" };

    private static final String[][] COLS = { CALENDAR_COLS, EVENT_COLS, REMINDER_COLS, ATTENDEE_COLS, ALERT_COLS,
            CACHE_COLS };

    /**
     * This stub's matcher serves only the tables listed above plus three alert and instance URIs,
     * so an unlisted URI throws IllegalArgumentException. The platform provider also serves URIs
     * such as instances/search (Instances.CONTENT_SEARCH_URI), instances/groupbyday (EventDays),
     * colors, extendedproperties and syncstate.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, PATHS[i], i);
            MATCHER.addURI(CalendarContract.AUTHORITY, PATHS[i] + "/#", i + ID);
        }
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendar_alerts/by_instance", ALERTS_BY_INSTANCE);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/*/*", INSTANCES);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/whenbyday/*/*", INSTANCES_BY_DAY);
    }

    private SQLiteOpenHelper mHelper;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScheduleAlarms = new Runnable() {
        @Override
        public void run() {
            scheduleAlarms();
            getContext().sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
        }
    };

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (int i = 0; i < TABLES.length; i++) {
                    db.execSQL(createTable(TABLES[i], COLS[i]));
                }
                db.execSQL(createTable("Instances", INSTANCE_COLS));
                for (String[] entry : new String[][] { { CalendarCache.KEY_TIMEZONE_TYPE, CalendarCache.TIMEZONE_TYPE_AUTO },
                        { CalendarCache.KEY_TIMEZONE_INSTANCES, TimeZone.getDefault().getID() } }) {
                    db.execSQL("INSERT INTO CalendarCache (key, value) VALUES (?, ?)", entry);
                }
                // Calendar columns joined onto events; the three that events also have stay out.
                List<String> calendarCols = new ArrayList<String>(names(CALENDAR_COLS));
                calendarCols.removeAll(Arrays.asList(Calendars._SYNC_ID, Calendars.DIRTY, Calendars.DELETED));
                db.execSQL("CREATE VIEW view_events AS SELECT Events.*, " + select("Calendars", calendarCols)
                        + ", COALESCE(Events." + Events.EVENT_COLOR + ", Calendars." + Calendars.CALENDAR_COLOR
                        + ") AS " + Events.DISPLAY_COLOR
                        + " FROM Events JOIN Calendars ON Events.calendar_id=Calendars._id");
                List<String> eventCols = new ArrayList<String>(names(EVENT_COLS));
                eventCols.addAll(calendarCols);
                eventCols.add(Events.DISPLAY_COLOR);
                db.execSQL("CREATE VIEW view_instances AS SELECT Instances._id AS _id, "
                        + select("Instances", names(INSTANCE_COLS)) + ", " + select("view_events", eventCols)
                        + " FROM Instances JOIN view_events ON Instances.event_id=view_events._id");
                db.execSQL("CREATE VIEW view_alerts AS SELECT CalendarAlerts._id AS _id, "
                        + select("CalendarAlerts", names(ALERT_COLS)) + ", " + select("view_events", eventCols)
                        + " FROM CalendarAlerts JOIN view_events ON CalendarAlerts.event_id=view_events._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        AccountManager.get(getContext()).addOnAccountsUpdatedListener(mAccountsListener, null, true);
        // As the platform provider does, it looks again each time its reminder broadcast goes off.
        IntentFilter reminders = new IntentFilter(CalendarContract.ACTION_EVENT_REMINDER);
        reminders.addDataScheme("content");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scheduleAlarms();
            }
        }, reminders);
        return true;
    }

    /** As on the phone, the calendars (and so the events) of a removed account go with it. */
    private final OnAccountsUpdateListener mAccountsListener = new OnAccountsUpdateListener() {
        private Set<Account> mKnown = new HashSet<Account>();

        @Override
        public void onAccountsUpdated(Account[] accounts) {
            Set<Account> now = new HashSet<Account>(Arrays.asList(accounts));
            for (Account gone : mKnown) {
                if (!now.contains(gone)) {
                    delete(Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                            .build(), Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                            new String[] { gone.name, gone.type });
                }
            }
            mKnown = now;
        }
    };

    /**
     * Alerts: keeps a scheduled CalendarAlerts row (state 0) for each alert reminder of an instance due
     * before the next UTC midnight, drops the rows whose instance or reminder went, and sets the
     * EVENT_REMINDER broadcast (data content://com.android.calendar/<alarmTime>) at the next alarm, or
     * at that midnight to look again.
     */
    private synchronized void scheduleAlarms() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long now = System.currentTimeMillis(), until = (now / DAY + 1) * DAY;
        db.beginTransaction();
        try {
            long lead = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(minutes), 0) * 60000 FROM Reminders", null);
            expandInstances(db, now, until + lead + 1);
            String due = " FROM Instances i JOIN Reminders r ON r.event_id=i.event_id AND r.method IN (0, 1)";
            db.execSQL("DELETE FROM CalendarAlerts WHERE state=0 AND alarmTime>? AND alarmTime<=? AND alarmTime=begin-minutes*60000"
                    + " AND NOT EXISTS (SELECT 1" + due + " WHERE i.event_id=CalendarAlerts.event_id"
                    + " AND i.begin=CalendarAlerts.begin AND r.minutes=CalendarAlerts.minutes)", new Object[] { now, until });
            db.execSQL("INSERT INTO CalendarAlerts (event_id, begin, end, alarmTime, creationTime, state, minutes)"
                    + " SELECT i.event_id, i.begin, i.end, i.begin-r.minutes*60000 AS t, ?, 0, r.minutes" + due
                    + " WHERE t>? AND t<=? AND NOT EXISTS (SELECT 1 FROM CalendarAlerts a"
                    + " WHERE a.event_id=i.event_id AND a.begin=i.begin AND a.alarmTime=t)", new Object[] { now, now, until });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        long next = Math.min(until, DatabaseUtils.longForQuery(db, "SELECT IFNULL(MIN(alarmTime), ?) FROM CalendarAlerts"
                + " WHERE state=0 AND alarmTime>?", new String[] { String.valueOf(until), String.valueOf(now) }));
        Intent reminder = new Intent(CalendarContract.ACTION_EVENT_REMINDER, ContentUris.withAppendedId(CalendarContract.CONTENT_URI, next));
        ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next,
                PendingIntent.getBroadcast(getContext(), 0, reminder, 0));
    }

    private static String createTable(String table, String[] cols) {
        return "CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(", ", cols) + ")";
    }

    private static List<String> names(String[] cols) {
        List<String> names = new ArrayList<String>();
        for (String col : cols) {
            names.add(col.substring(0, col.indexOf(' ')));
        }
        return names;
    }

    private static String select(String table, List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            sb.append(sb.length() == 0 ? "" : ", ").append(table).append('.').append(name).append(" AS ").append(name);
        }
        return sb.toString();
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    /** ANDs the given selection with extra, whose arguments follow the caller's. */
    private static String and(String selection, String extra) {
        return TextUtils.isEmpty(selection) ? extra : "(" + selection + ") AND " + extra;
    }

    private static String[] plus(String[] args, String... extra) {
        List<String> all = new ArrayList<String>();
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        all.addAll(Arrays.asList(extra));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c;
        if (match >= INSTANCES) {
            c = queryInstances(db, match, uri, projection, selection, selectionArgs, sortOrder);
        } else {
            int table = match == ALERTS_BY_INSTANCE ? ALERTS : match % ID;
            String view = table == EVENTS ? "view_events" : table == ALERTS ? "view_alerts" : TABLES[table];
            if (match >= ID && match < ALERTS_BY_INSTANCE) {
                selection = and(selection, "_id=?");
                selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
            }
            if (!isSyncAdapter(uri) && (table == CALENDARS || table == EVENTS)) {
                selection = and(selection, "deleted=0");
            }
            String groupBy = match == ALERTS_BY_INSTANCE ? CalendarAlerts.EVENT_ID + "," + CalendarAlerts.BEGIN : null;
            c = db.query(view, projection, selection, selectionArgs, groupBy, null, sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return c;
    }

    /**
     * Refills the Instances table for the asked range, then reads it joined with events and calendars.
     * Synchronized, and the cursor is filled before returning, so a parallel query cannot swap the rows.
     */
    private synchronized Cursor queryInstances(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String first = segments.get(2), last = segments.get(3);
        long from = Long.parseLong(first), to = Long.parseLong(last);
        String range = Instances.BEGIN + "<=? AND " + Instances.END + ">=?";
        if (match == INSTANCES_BY_DAY) {
            // A day wider on each side covers every zone; the day columns then pick the rows.
            from = (from - EPOCH_JULIAN_DAY - 1) * DAY;
            to = (to - EPOCH_JULIAN_DAY + 2) * DAY;
            range = Instances.START_DAY + "<=? AND " + Instances.END_DAY + ">=?";
        }
        db.beginTransaction();
        try {
            expandInstances(db, from, to + 1);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Cursor c = db.query("view_instances", projection, and(selection, range), plus(selectionArgs, last, first),
                null, null, sortOrder);
        c.getCount();
        return c;
    }

    private static final String[] EXPAND_COLS = { Events._ID, Events.CALENDAR_ID, Events._SYNC_ID, Events.DTSTART,
            Events.DTEND, Events.DURATION, Events.ALL_DAY, Events.EVENT_TIMEZONE, Events.RRULE, Events.RDATE,
            Events.EXRULE, Events.EXDATE, Events.ORIGINAL_ID, Events.ORIGINAL_SYNC_ID, Events.ORIGINAL_INSTANCE_TIME,
            Events.STATUS };
    private static final int X_ID = 0, X_CALENDAR = 1, X_SYNC_ID = 2, X_DTSTART = 3, X_DTEND = 4, X_DURATION = 5,
            X_ALL_DAY = 6, X_TZ = 7, X_RRULE = 8, X_RDATE = 9, X_EXRULE = 10, X_EXDATE = 11, X_ORIGINAL_ID = 12,
            X_ORIGINAL_SYNC_ID = 13, X_ORIGINAL_TIME = 14, X_STATUS = 15;

    /**
     * Writes the instances starting before `to` (exclusive) and possibly reaching `from`. An exception (original_id
     * or original_sync_id with originalInstanceTime) removes that instance of its series and, unless
     * canceled, stands as an instance of its own.
     */
    private void expandInstances(SQLiteDatabase db, long from, long to) {
        db.delete("Instances", null, null);
        List<String[]> rows = new ArrayList<String[]>();
        Cursor c = db.query("Events", EXPAND_COLS, "deleted=0 AND dtstart IS NOT NULL AND (dtstart<? OR "
                + Events.ORIGINAL_INSTANCE_TIME + " IS NOT NULL)", new String[] { String.valueOf(to) }, null, null, null);
        try {
            while (c.moveToNext()) {
                String[] row = new String[EXPAND_COLS.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
        } finally {
            c.close();
        }
        Map<String, String> idBySyncId = new HashMap<String, String>();
        for (String[] row : rows) {
            if (row[X_SYNC_ID] != null) {
                idBySyncId.put(row[X_CALENDAR] + "/" + row[X_SYNC_ID], row[X_ID]);
            }
        }
        Map<String, Set<Long>> cancelled = new HashMap<String, Set<Long>>();
        for (String[] row : rows) {
            String master = row[X_ORIGINAL_ID] != null ? row[X_ORIGINAL_ID]
                    : idBySyncId.get(row[X_CALENDAR] + "/" + row[X_ORIGINAL_SYNC_ID]);
            if (row[X_ORIGINAL_TIME] != null && master != null) {
                if (!cancelled.containsKey(master)) {
                    cancelled.put(master, new HashSet<Long>());
                }
                cancelled.get(master).add(Long.parseLong(row[X_ORIGINAL_TIME]));
            }
        }
        RecurrenceProcessor processor = new RecurrenceProcessor();
        TimeZone zone = instanceZone(db);
        for (String[] row : rows) {
            boolean exception = row[X_ORIGINAL_TIME] != null
                    && (row[X_ORIGINAL_ID] != null || row[X_ORIGINAL_SYNC_ID] != null);
            long eventId = Long.parseLong(row[X_ID]);
            long start = Long.parseLong(row[X_DTSTART]);
            boolean allDay = "1".equals(row[X_ALL_DAY]);
            long duration = TextUtils.isEmpty(row[X_DURATION]) ? -1 : parseDuration(row[X_DURATION]);
            if (duration < 0) {
                duration = row[X_DTEND] != null ? Long.parseLong(row[X_DTEND]) - start : allDay ? DAY : 0;
            }
            if (exception && String.valueOf(Events.STATUS_CANCELED).equals(row[X_STATUS])) {
                continue;
            }
            if (exception || (TextUtils.isEmpty(row[X_RRULE]) && TextUtils.isEmpty(row[X_RDATE]))) {
                addInstance(db, eventId, start, start + duration, allDay, zone);
                continue;
            }
            Time dtstart = new Time(allDay ? Time.TIMEZONE_UTC
                    : row[X_TZ] != null ? row[X_TZ] : TimeZone.getDefault().getID());
            dtstart.set(start);
            dtstart.allDay = allDay;
            Set<Long> skip = cancelled.get(row[X_ID]);
            try {
                RecurrenceSet set = new RecurrenceSet(row[X_RRULE], row[X_RDATE], row[X_EXRULE], row[X_EXDATE]);
                for (long begin : processor.expand(dtstart, set, from - duration, to)) {
                    if (skip == null || !skip.contains(begin)) {
                        addInstance(db, eventId, begin, begin + duration, allDay, zone);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot expand event " + eventId, e);
            }
        }
    }

    /** The device zone, or the home zone the app set through CalendarCache. */
    private static TimeZone instanceZone(SQLiteDatabase db) {
        Cursor c = db.query("CalendarCache", new String[] { CalendarCache.KEY, CalendarCache.VALUE }, null, null, null, null, null);
        String type = null, home = null;
        while (c.moveToNext()) {
            if (CalendarCache.KEY_TIMEZONE_TYPE.equals(c.getString(0))) {
                type = c.getString(1);
            } else if (CalendarCache.KEY_TIMEZONE_INSTANCES.equals(c.getString(0))) {
                home = c.getString(1);
            }
        }
        c.close();
        return CalendarCache.TIMEZONE_TYPE_HOME.equals(type) && home != null ? TimeZone.getTimeZone(home) : TimeZone.getDefault();
    }

    /** Instance row with Julian days and minutes of day: all-day rows in UTC, others in the instance zone. */
    private static void addInstance(SQLiteDatabase db, long eventId, long begin, long end, boolean allDay, TimeZone instanceZone) {
        TimeZone zone = allDay ? TimeZone.getTimeZone("UTC") : instanceZone;
        int beginOffset = zone.getOffset(begin), endOffset = zone.getOffset(end);
        int startDay = Time.getJulianDay(begin, beginOffset / 1000);
        int endDay = Time.getJulianDay(end, endOffset / 1000);
        int startMinute = (int) (Math.floorMod(begin + beginOffset, DAY) / 60000);
        int endMinute = (int) (Math.floorMod(end + endOffset, DAY) / 60000);
        // An end at midnight counts as 24:00 of the day before.
        if (endMinute == 0 && endDay > startDay) {
            endMinute = 24 * 60;
            endDay--;
        }
        ContentValues values = new ContentValues();
        values.put(Instances.EVENT_ID, eventId);
        values.put(Instances.BEGIN, begin);
        values.put(Instances.END, end);
        values.put(Instances.START_DAY, startDay);
        values.put(Instances.END_DAY, endDay);
        values.put(Instances.START_MINUTE, startMinute);
        values.put(Instances.END_MINUTE, endMinute);
        db.insert("Instances", null, values);
    }

    /** RFC 5545 duration ("P3600S", "PT1H", "P1D", "P1W", "-PT15M") in ms; -1 if it has no unit. */
    static long parseDuration(String text) {
        long total = -1, number = 0, sign = 1;
        for (char ch : text.toCharArray()) {
            if (Character.isDigit(ch)) {
                number = number * 10 + (ch - '0');
                continue;
            }
            long unit = ch == 'W' ? 7 * DAY : ch == 'D' ? DAY : ch == 'H' ? 3600000L : ch == 'M' ? 60000L : ch == 'S' ? 1000L : 0;
            if (ch == '-') {
                sign = -1;
            } else if (unit > 0) {
                total = Math.max(total, 0) + number * unit;
            }
            number = 0;
        }
        return total < 0 ? -1 : sign * total;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the platform provider, this stub runs no checks on app inserts. The platform
        // provider throws IllegalArgumentException for an event with no dtstart or eventTimezone,
        // and for one given both dtend and duration. It also refuses app writes to
        // sync-adapter-only columns such as _sync_id and the sync data columns. Here any such
        // values are stored as given, and only the NOT NULL calendar_id makes SQLite fail.
        int table = match(uri);
        if (table > ALERTS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        boolean sync = isSyncAdapter(uri);
        values = new ContentValues(values);
        if (!sync && (table == CALENDARS || table == EVENTS)) {
            values.put(Events.DIRTY, 1);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String originalSyncId = values.getAsString(Events.ORIGINAL_SYNC_ID);
        if (table == EVENTS && originalSyncId != null && values.getAsLong(Events.ORIGINAL_ID) == null) {
            // An exception named by its series' _sync_id also gets the series' row id.
            for (String master : ids(db, "Events", "_sync_id=? AND calendar_id=?",
                    new String[] { originalSyncId, values.getAsString(Events.CALENDAR_ID) })) {
                values.put(Events.ORIGINAL_ID, master);
            }
        }
        long id = db.insertOrThrow(TABLES[table], null, values);
        if (!sync && (table == REMINDERS || table == ATTENDEES)) {
            markEventsDirty(db, TABLES[table], "_id=?", new String[] { String.valueOf(id) });
        }
        notifyChange(uri, sync);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri), table = match % ID;
        if (match >= ALERTS_BY_INSTANCE) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (match >= ID) {
            selection = and(selection, "_id=?");
            selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
        }
        boolean sync = isSyncAdapter(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // As in insert, an app caller here may write sync-adapter-only columns, which the platform
        // provider rejects for non-sync-adapter callers; this stub only adds dirty=1.
        values = new ContentValues(values);
        if (!sync && (table == CALENDARS || table == EVENTS)) {
            values.put(Events.DIRTY, 1);
        }
        int count = db.update(TABLES[table], values, selection, selectionArgs);
        if (!sync && (table == REMINDERS || table == ATTENDEES)) {
            markEventsDirty(db, TABLES[table], selection, selectionArgs);
        }
        if (count > 0) {
            notifyChange(uri, sync);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri), table = match % ID;
        if (match >= ALERTS_BY_INSTANCE) {
            throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (match >= ID) {
            selection = and(selection, "_id=?");
            selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
        }
        boolean sync = isSyncAdapter(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            if (table == CALENDARS) {
                // A calendar goes for real, with its events.
                count = 0;
                for (String id : ids(db, "Calendars", selection, selectionArgs)) {
                    deleteEvents(db, "calendar_id=?", new String[] { id }, true);
                    count += db.delete("Calendars", "_id=?", new String[] { id });
                }
            } else if (table == EVENTS) {
                count = deleteEvents(db, selection, selectionArgs, sync);
            } else {
                if (!sync && (table == REMINDERS || table == ATTENDEES)) {
                    markEventsDirty(db, TABLES[table], selection, selectionArgs);
                }
                count = db.delete(TABLES[table], selection, selectionArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri, sync);
        }
        return count;
    }

    private static List<String> ids(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        List<String> ids = new ArrayList<String>();
        Cursor c = db.query(table, new String[] { "_id" }, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * An app-side delete of a synced event (it has a _sync_id) marks it and its exceptions deleted and
     * dirty for the sync adapter; otherwise they go with their reminders, attendees and alerts.
     */
    private static int deleteEvents(SQLiteDatabase db, String selection, String[] selectionArgs, boolean sync) {
        int count = 0;
        for (String id : ids(db, "Events", selection, selectionArgs)) {
            String[] args = { id, id };
            String where = "_id=? OR " + Events.ORIGINAL_ID + "=?";
            Cursor c = db.query("Events", new String[] { Events._SYNC_ID }, "_id=?", new String[] { id }, null, null, null);
            boolean synced;
            try {
                synced = c.moveToFirst() && c.getString(0) != null;
            } finally {
                c.close();
            }
            if (!sync && synced) {
                ContentValues values = new ContentValues();
                values.put(Events.DELETED, 1);
                values.put(Events.DIRTY, 1);
                db.update("Events", values, where, args);
            } else {
                for (int table = REMINDERS; table <= ALERTS; table++) {
                    db.delete(TABLES[table], "event_id IN (SELECT _id FROM Events WHERE " + where + ")", args);
                }
                db.delete("Events", where, args);
            }
            count++;
        }
        return count;
    }

    /** Marks dirty the events owning the matching reminder or attendee rows (app-side edits). */
    private static void markEventsDirty(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
        db.execSQL("UPDATE Events SET dirty=1 WHERE _id IN (SELECT event_id FROM " + table
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")",
                selectionArgs == null ? new Object[0] : selectionArgs);
    }

    /**
     * Notifies the authority's root as the platform provider does, and the written table's URI too:
     * Robolectric's resolver passes a root change only to observers of the root itself.
     */
    private void notifyChange(Uri uri, boolean sync) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(CalendarContract.CONTENT_URI, null, !sync);
        resolver.notifyChange(Uri.withAppendedPath(CalendarContract.CONTENT_URI, uri.getPathSegments().get(0)), null, false);
        mMainHandler.removeCallbacks(mScheduleAlarms);
        mMainHandler.post(mScheduleAlarms);
    }

    /** Runs the batch in one transaction; the base class resolves the back-references. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // This stub names a MIME type only for the events directory and single-event URIs, and
        // gives null for every other matched URI. The platform provider also returns types for
        // other URIs it serves, such as reminders, calendar alerts and instances.
        int match = match(uri);
        return match == EVENTS ? "vnd.android.cursor.dir/event" : match == EVENTS + ID ? "vnd.android.cursor.item/event" : null;
    }
}
