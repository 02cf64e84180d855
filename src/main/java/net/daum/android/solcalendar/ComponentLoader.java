/*
 * One background HandlerThread runs the requests. A single pending slot and a sequence counter
 * decide which request is worked and which result is shown. load replaces pending and posts it if
 * the thread is running. When a request runs, take lets only the current pending one go ahead, so
 * older queued requests return at once. Results are built apart on the background thread and
 * copied into the caller's list on the main thread, but only if no newer load has been made since.
 */
package net.daum.android.solcalendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.calendar.SimpleTask;
import net.daum.android.solcalendar.holiday.HolidayEvent;
import net.daum.android.solcalendar.model.AbstractEventModel;
import net.daum.android.solcalendar.task.TasksContract.Tasks;
import net.daum.android.solcalendar.util.CalendarDateUtils;
import net.daum.android.solcalendar.util.Logger;

/**
 * Loads the components of a range of Julian days on a background thread: the events (flag 1) and
 * the tasks with a due day (flag 2). Without a keyword the events are the range's instances; with
 * one, the provider is asked for the events and tasks whose text holds it, the keyword going in as
 * a selection argument, one row per event (a series shows at its first start). Only the newest
 * request is delivered: the list is filled and the callback run on the main thread. A request
 * made while stopped waits for the next start.
 */
public class ComponentLoader {
    public static final int FLAG_EVENT = 1;
    public static final int FLAG_TASK = 2;

    /**
     * One day in milliseconds, with no daylight-saving shift. It is used for task days and for the
     * W and D duration units.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /** Julian day of 1970-01-01. */
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private static final String[] EVENT_PROJECTION = { Events._ID, Events.TITLE, Events.DTSTART, Events.DTEND,
            Events.DURATION, Events.ALL_DAY };
    /**
     * Matches events whose first start lies in [range start, range end) and whose title,
     * description or location holds the keyword. The five ? are filled in order by the args in
     * loadEvents.
     */
    private static final String EVENT_WHERE = CompatibleCalendarContract.Calendars.VISIBLE + "=1 AND "
            + Events.DELETED + "=0 AND " + Events.DTSTART + ">=? AND " + Events.DTSTART + "<? AND ("
            + Events.TITLE + " LIKE ? OR " + Events.DESCRIPTION + " LIKE ? OR " + Events.EVENT_LOCATION + " LIKE ?)";
    private static final String[] TASK_PROJECTION = { Tasks._ID, Tasks.TITLE, Tasks.DUE, Tasks.COMPLETED };

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by each load; a result is delivered only while its id is still the latest value.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    private HandlerThread thread;
    private Handler handler;
    /**
     * The newest request not yet taken by the background thread. It is guarded by this object's
     * lock, like thread and handler.
     */
    private Runnable pending;

    public ComponentLoader(Context context) {
        this.context = context;
    }

    public synchronized void start() {
        if (thread == null) {
            // Each start after a stop makes a new thread, because a HandlerThread that has quit
            // cannot be run again.
            thread = new HandlerThread("ComponentLoader");
            thread.start();
            handler = new Handler(thread.getLooper());
            // A request made while stopped, or posted but not run before the last stop, is still
            // pending and is posted now.
            if (pending != null) {
                handler.post(pending);
            }
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            // quit drops messages not yet run, but their request stays in pending, so the next
            // start posts it again.
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    public synchronized void load(final ArrayList<SimpleComponent> out, final int flags, final int startDay,
            final int numDays, final String keyword, final Runnable done) {
        // The counter is bumped when the request is made, so the delivery check compares against
        // the latest load.
        final int id = sequence.incrementAndGet();
        pending = new Runnable() {
            @Override
            public void run() {
                // Either a newer load has replaced this request or it has already been taken, so
                // the work is skipped.
                if (!take(this)) {
                    return;
                }
                final ArrayList<SimpleComponent> found = new ArrayList<SimpleComponent>();
                try {
                    if ((flags & FLAG_EVENT) != 0) {
                        loadEvents(found, startDay, numDays, keyword);
                    }
                    if ((flags & FLAG_TASK) != 0) {
                        loadTasks(found, startDay, numDays, keyword);
                    }
                } catch (RuntimeException e) {
                    // Failures are only logged. The rows found before the error still go out, and
                    // done still runs.
                    Logger.error("failed to load components", e);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This check runs on the main thread. If a later load has bumped the
                        // counter, this result is dropped and out keeps its rows.
                        if (id == sequence.get()) {
                            out.clear();
                            out.addAll(found);
                            done.run();
                        }
                    }
                });
            }
        };
        if (handler != null) {
            handler.post(pending);
        }
    }

    /** True when the request is still the newest one waiting; it is then no longer waiting. */
    private synchronized boolean take(Runnable request) {
        // Runs under the same lock as load, so a request cannot be taken while load is swapping in
        // a newer one.
        if (pending != request) {
            return false;
        }
        pending = null;
        return true;
    }

    private void loadEvents(ArrayList<SimpleComponent> found, int startDay, int numDays, String keyword) {
        if (keyword == null) {
            ArrayList<AbstractEventModel> events = new ArrayList<AbstractEventModel>();
            Event.loadEvents(context, events, startDay, numDays, 0, new AtomicInteger());
            for (AbstractEventModel event : events) {
                // Holidays are no calendar events: their ids name no event to open or pick.
                if (!(event instanceof HolidayEvent)) {
                    SimpleComponent component = new SimpleComponent(event.id, event.title, event.startMillis, event.endMillis);
                    component.setAllDay(event.allDay);
                    found.add(component);
                }
            }
            return;
        }
        // The keyword goes in as a LIKE argument wrapped in %. Any % or _ inside it also act as
        // wildcards.
        String like = "%" + keyword + "%";
        // The bounds are the local midnight of the first day and of the day after the last. For
        // example, numDays 7 covers seven whole days.
        String[] args = { String.valueOf(dayStart(startDay)), String.valueOf(dayStart(startDay + numDays)), like, like, like };
        Cursor c = context.getContentResolver().query(CompatibleCalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                EVENT_WHERE, args, Events.DTSTART);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                long start = c.getLong(2);
                // Rows without a DTEND carry a DURATION instead, so the end is start plus that
                // duration. For example, "P3600S" gives start + 3600000.
                long end = c.isNull(3) ? start + duration(c.getString(4)) : c.getLong(3);
                SimpleComponent component = new SimpleComponent(c.getLong(0), c.getString(1), start, end);
                component.setAllDay(c.getInt(5) != 0);
                found.add(component);
            }
        } finally {
            c.close();
        }
    }

    /** Tasks are due on a day in UTC clock fields. */
    private void loadTasks(ArrayList<SimpleComponent> found, int startDay, int numDays, String keyword) {
        String where = Tasks.DUE + ">=? AND " + Tasks.DUE + "<?";
        ArrayList<String> args = new ArrayList<String>();
        // Due values are UTC midnights, so days are counted from the epoch Julian day. For
        // example, startDay 2440589 gives 86400000.
        args.add(String.valueOf((startDay - EPOCH_JULIAN_DAY) * DAY));
        args.add(String.valueOf((startDay + numDays - EPOCH_JULIAN_DAY) * DAY));
        // The keyword part is added only when a keyword is given, so the args list stays in step
        // with the ? marks.
        if (keyword != null) {
            where += " AND (" + Tasks.TITLE + " LIKE ? OR " + Tasks.NOTES + " LIKE ?)";
            args.add("%" + keyword + "%");
            args.add("%" + keyword + "%");
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(Tasks.CONTENT_URI, TASK_PROJECTION, where, args.toArray(new String[args.size()]), Tasks.DUE);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                SimpleTask task = new SimpleTask(c.getLong(0), c.getString(1), c.getLong(2));
                // A task counts as completed unless its COMPLETED column holds Long.MAX_VALUE.
                task.setCompleted(c.getLong(3) != Long.MAX_VALUE);
                found.add(task);
            }
        } finally {
            c.close();
        }
    }

    private long dayStart(int julianDay) {
        Time time = new Time(CalendarDateUtils.getTimeZoneId(context));
        time.setJulianDay(julianDay);
        // toMillis(true) ignores the DST flag when it turns the local midnight into millis.
        return time.toMillis(true);
    }

    /** An RFC 5545 duration ("P3600S", "P1D", "PT1H30M") in milliseconds; 0 when it has none. */
    static long duration(String text) {
        long total = 0;
        long number = 0;
        // Null or empty text gives no characters and a total of 0.
        for (char ch : TextUtils.isEmpty(text) ? new char[0] : text.toCharArray()) {
            if (Character.isDigit(ch)) {
                // Digits build the number in base ten until a unit letter uses it.
                number = number * 10 + (ch - '0');
                continue;
            }
            // Letters other than W, D, H, M and S, such as P and T, add nothing but reset the
            // number. For "PT1H30M", 1 hour gives 3600000 and 30 minutes give 1800000, for a total
            // of 5400000.
            int unit = "WDHMS".indexOf(ch);
            if (unit >= 0) {
                total += number * new long[] { 7 * DAY, DAY, 3600000L, 60000L, 1000L }[unit];
            }
            number = 0;
        }
        return total;
    }
}
