/*
 * Parses iCalendar text, given directly or read from a file, into an ical4j Calendar. The text
 * first goes through the pre-parse resolver, and then a per-thread CalendarBuilder builds the
 * result. Any failure is logged and rethrown as IcsParseException.
 */
package net.daum.android.solcalendar.file;

import java.io.File;

import net.daum.android.solcalendar.caldav.exception.IcsParseException;
import net.daum.android.solcalendar.caldav.resolvable.IcsPreParseResolver;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.FileUtils;
import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;

public class IcsReader {

    /**
     * Each thread lazily gets its own builder and reuses it on later calls, so threads sharing one
     * reader never share a builder.
     */
    private ThreadLocal<CalendarBuilder> calendarBuilderThreadLocal = new ThreadLocal<CalendarBuilder>();

    public Calendar read(String ics) throws IcsParseException {
        try {
            String resolvedCalendar = IcsPreParseResolver.resolve(ics);
            CalendarBuilder cb = getCalendarBuilderInstance();
            Calendar calendar = cb.build(new java.io.StringReader(resolvedCalendar));

            return calendar;
        } catch (Exception e) {
            e.printStackTrace();
            DebugUtils.e(getClass().getSimpleName(), e);
            throw new IcsParseException("Problem building calendar");
        }
    }

    public Calendar read(File file) throws IcsParseException {
        try {
            String ics = FileUtils.getStringFromFile(file);
            // An IcsParseException from read(String) is caught here as well and replaced by a new
            // one with the same message.
            return read(ics);
        } catch (Exception e) {
            e.printStackTrace();
            DebugUtils.e(getClass().getSimpleName(), e);
            throw new IcsParseException("Problem building calendar");
        }
    }

    private CalendarBuilder getCalendarBuilderInstance() {
        CalendarBuilder cb = calendarBuilderThreadLocal.get();
        if (cb == null) {
            cb = new CalendarBuilder();
            calendarBuilderThreadLocal.set(cb);
        }

        return cb;
    }
    
}
