// Stand-in for the platform's internal calendarcommon2 library (not public API, not served): expands a
// RecurrenceSet into occurrence start times. ical4j's Recur walks the rules on the event's wall clock
// (held as UTC fields, so no DST jumps), and each result is then placed in the event's time zone.
package com.android.internal.calendarcommon2;

import android.text.format.Time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

public class RecurrenceProcessor {
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Start times (ms, ascending) of the occurrences in [rangeStartMillis, rangeEndMillis). RRULE (or,
     * without one, DTSTART) and RDATE add, EXRULE and EXDATE remove; a DTSTART off the rule is not an
     * occurrence, so COUNT counts rule matches only. All-day events (dtstart.allDay) run on UTC midnights.
     */
    public long[] expand(Time dtstart, RecurrenceSet set, long rangeStartMillis, long rangeEndMillis)
            throws DateException {
        ZoneId zone = dtstart.allDay ? ZoneOffset.UTC : TimeZone.getTimeZone(dtstart.timezone).toZoneId();
        LocalDateTime start = LocalDateTime.of(dtstart.year, dtstart.month + 1, 1, 0, 0).plusDays(dtstart.monthDay - 1);
        if (!dtstart.allDay) {
            start = start.plusSeconds(dtstart.hour * 3600L + dtstart.minute * 60L + dtstart.second);
        }
        // Wall-clock bounds, widened by the largest zone offset, then trimmed on real instants below.
        long from = rangeStartMillis - 2 * DAY, to = rangeEndMillis + 2 * DAY;
        TreeSet<Long> times = new TreeSet<Long>();
        if (set.rrule == null || set.rrule.trim().length() == 0) {
            times.add(start.atZone(zone).toInstant().toEpochMilli());
        }
        rules(set.rrule, start, from, to, zone, times);
        dates(set.rdate, start, zone, times, null);
        Set<Long> exTimes = new HashSet<Long>();
        Set<LocalDate> exDays = new HashSet<LocalDate>();
        rules(set.exrule, start, from, to, zone, exTimes);
        dates(set.exdate, start, zone, exTimes, exDays);
        long[] out = new long[times.size()];
        int n = 0;
        for (long t : times.subSet(rangeStartMillis, rangeEndMillis)) {
            if (!exTimes.contains(t) && !exDays.contains(Instant.ofEpochMilli(t).atZone(zone).toLocalDate())) {
                out[n++] = t;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** Adds the occurrences of each rule (newline separated) that fall before wall-clock `to`. */
    private static void rules(String text, LocalDateTime start, long from, long to, ZoneId zone, Set<Long> out)
            throws DateException {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        long seedMillis = start.toInstant(ZoneOffset.UTC).toEpochMilli();
        for (String rule : text.trim().split("\\s*\n\\s*")) {
            try {
                EventRecurrence er = new EventRecurrence();
                er.parse(rule);
                Recur recur = new Recur(rule);
                long limit = to;
                if (er.until != null) {
                    // UNTIL is applied here, on the event's wall clock; ical4j would read it as UTC.
                    recur.setUntil(null);
                    limit = Math.min(to, wallUntil(er.until, zone));
                }
                if (limit < seedMillis) {
                    continue;
                }
                DateTime seed = utc(seedMillis);
                // ical4j's period end is exclusive, to the second.
                for (Object d : recur.getDates(seed, utc(Math.max(from, seedMillis)), utc(limit + 1000), Value.DATE_TIME)) {
                    long wall = ((java.util.Date) d).getTime();
                    if (wall <= limit) {
                        out.add(LocalDateTime.ofEpochSecond(wall / 1000, 0, ZoneOffset.UTC).atZone(zone).toInstant().toEpochMilli());
                    }
                }
            } catch (Exception e) {
                throw new DateException("bad rule " + rule, e);
            }
        }
    }

    private static DateTime utc(long millis) {
        DateTime d = new DateTime(millis);
        d.setUtc(true);
        return d;
    }

    /** UNTIL as wall-clock ms: a UTC time is moved into the zone, a date means its last second. */
    private static long wallUntil(String until, ZoneId zone) {
        LocalDateTime t;
        if (until.length() == 8) {
            t = LocalDate.parse(until, DateTimeFormatter.BASIC_ISO_DATE).atTime(23, 59, 59);
        } else {
            t = LocalDateTime.parse(until.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
            if (until.endsWith("Z")) {
                t = t.atZone(ZoneOffset.UTC).withZoneSameInstant(zone).toLocalDateTime();
            }
        }
        return t.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * Adds the instants of an RDATE/EXDATE value: comma lists, one per line, each line optionally led by
     * "TZID=zone[;...]:" or "zone;". Items are "yyyyMMdd", "yyyyMMdd'T'HHmmss" (in that zone, else the
     * event's) or the same with 'Z' (UTC). A date adds DTSTART's time of day that day, or with `days`
     * given (EXDATE) removes that whole local day.
     */
    private static void dates(String text, LocalDateTime start, ZoneId zone, Set<Long> out, Set<LocalDate> days)
            throws DateException {
        if (text == null) {
            return;
        }
        for (String line : text.trim().split("\\s*\n\\s*")) {
            ZoneId lineZone = zone;
            int colon = line.lastIndexOf(':'), semi = line.indexOf(';');
            try {
                if (colon >= 0) {
                    for (String param : line.substring(0, colon).split(";")) {
                        if (param.toUpperCase().startsWith("TZID=")) {
                            lineZone = TimeZone.getTimeZone(param.substring(5)).toZoneId();
                        }
                    }
                    line = line.substring(colon + 1);
                } else if (semi >= 0) {
                    lineZone = TimeZone.getTimeZone(line.substring(0, semi)).toZoneId();
                    line = line.substring(semi + 1);
                }
                for (String item : line.split(",")) {
                    item = item.trim();
                    if (item.length() == 0) {
                        continue;
                    }
                    if (item.length() == 8) {
                        LocalDate day = LocalDate.parse(item, DateTimeFormatter.BASIC_ISO_DATE);
                        if (days != null) {
                            days.add(day);
                        } else {
                            out.add(day.atTime(LocalTime.from(start)).atZone(zone).toInstant().toEpochMilli());
                        }
                        continue;
                    }
                    LocalDateTime t = LocalDateTime.parse(item.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
                    out.add(t.atZone(item.endsWith("Z") ? ZoneOffset.UTC : lineZone).toInstant().toEpochMilli());
                }
            } catch (RuntimeException e) {
                throw new DateException("bad date list " + text, e);
            }
        }
    }
}
