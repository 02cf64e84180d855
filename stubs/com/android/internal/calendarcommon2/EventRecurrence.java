// Stand-in for the platform's internal calendarcommon2 library (not public API, not served): one RFC 5545
// RRULE, parsed into the fields the editor reads and sets and written back as RRULE text. Rule parts it
// has no field for (BYMONTH, BYSETPOS, ...) are kept verbatim and written back unchanged.
package com.android.internal.calendarcommon2;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventRecurrence {
    /** freq values: the index in FREQS; 0 = no recurrence. */
    public static final int DAILY = 4, WEEKLY = 5, MONTHLY = 6, YEARLY = 7;
    /** Day values: java.util.Calendar's day numbers (SUNDAY = 1); 0 = unset (wkst). */
    public static final int SU = 1, MO = 2, TU = 3, WE = 4, TH = 5, FR = 6, SA = 7;

    private static final String[] FREQS = {"", "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
    private static final String[] DAYS = {"", "SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    /**
     * These parts are kept only as raw text here. The platform class parses them into int arrays
     * such as bymonth and bysetpos, so code that reads those fields finds none in this stub.
     */
    private static final String KEPT = ",BYSECOND,BYMINUTE,BYHOUR,BYYEARDAY,BYWEEKNO,BYMONTH,BYSETPOS,";

    public int freq;
    public String until;
    public int count;
    public int interval;
    public int wkst;
    /** byday[i] is a day value, bydayNum[i] its ordinal in the month/year (0 = every, -1 = last). */
    public int[] byday;
    public int[] bydayNum;
    public int bydayCount;
    public int[] bymonthday;
    public int bymonthdayCount;
    private final Map<String, String> other = new LinkedHashMap<String, String>();

    public static class InvalidFormatException extends RuntimeException {
        InvalidFormatException(String message) {
            super(message);
        }
    }

    /** Replaces every field with the parts of rule ("FREQ=WEEKLY;BYDAY=MO,WE"). */
    public void parse(String rule) {
        freq = count = interval = wkst = bydayCount = bymonthdayCount = 0;
        until = null;
        byday = bydayNum = bymonthday = null;
        other.clear();
        if (rule == null) {
            throw new InvalidFormatException("no rule");
        }
        try {
            for (String part : rule.trim().split(";")) {
                if (part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                if (eq <= 0) {
                    throw new InvalidFormatException("bad part " + part);
                }
                String name = part.substring(0, eq).toUpperCase();
                String value = part.substring(eq + 1).toUpperCase();
                if (name.equals("FREQ")) {
                    freq = index(FREQS, value);
                } else if (name.equals("UNTIL")) {
                    until = value;
                } else if (name.equals("COUNT")) {
                    count = Integer.parseInt(value);
                } else if (name.equals("INTERVAL")) {
                    interval = Integer.parseInt(value);
                } else if (name.equals("WKST")) {
                    wkst = index(DAYS, value);
                } else if (name.equals("BYDAY")) {
                    String[] items = value.split(",");
                    bydayCount = items.length;
                    byday = new int[bydayCount];
                    bydayNum = new int[bydayCount];
                    for (int i = 0; i < bydayCount; i++) {
                        int split = items[i].length() - 2;
                        byday[i] = index(DAYS, items[i].substring(Math.max(split, 0)));
                        bydayNum[i] = split > 0 ? Integer.parseInt(items[i].substring(0, split).replace("+", "")) : 0;
                    }
                } else if (name.equals("BYMONTHDAY")) {
                    String[] items = value.split(",");
                    bymonthdayCount = items.length;
                    bymonthday = new int[bymonthdayCount];
                    for (int i = 0; i < bymonthdayCount; i++) {
                        bymonthday[i] = Integer.parseInt(items[i]);
                    }
                } else if (KEPT.contains("," + name + ",") || name.startsWith("X-")) {
                    other.put(name, value);
                } else {
                    throw new InvalidFormatException("unknown part " + name);
                }
            }
        } catch (NumberFormatException e) {
            throw new InvalidFormatException(e.getMessage());
        }
        if (freq == 0) {
            throw new InvalidFormatException("FREQ missing in " + rule);
        }
    }

    private static int index(String[] names, String value) {
        for (int i = 1; i < names.length; i++) {
            if (names[i].equals(value)) {
                return i;
            }
        }
        throw new InvalidFormatException("unknown value " + value);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("FREQ=").append(FREQS[freq]);
        if (until != null && until.length() > 0) {
            s.append(";UNTIL=").append(until);
        }
        if (count > 0) {
            s.append(";COUNT=").append(count);
        }
        if (interval > 1) {
            s.append(";INTERVAL=").append(interval);
        }
        if (wkst != 0) {
            s.append(";WKST=").append(DAYS[wkst]);
        }
        for (int i = 0; i < bydayCount; i++) {
            s.append(i == 0 ? ";BYDAY=" : ",");
            if (bydayNum != null && bydayNum[i] != 0) {
                s.append(bydayNum[i]);
            }
            s.append(DAYS[byday[i]]);
        }
        for (int i = 0; i < bymonthdayCount; i++) {
            s.append(i == 0 ? ";BYMONTHDAY=" : ",").append(bymonthday[i]);
        }
        for (Map.Entry<String, String> e : other.entrySet()) {
            s.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        return s.toString();
    }

    /** True for a weekly rule on exactly Monday to Friday. */
    public boolean repeatsOnEveryWeekDay() {
        if (freq != WEEKLY || bydayCount != 5) {
            return false;
        }
        int mask = 0;
        for (int i = 0; i < 5; i++) {
            if (bydayNum != null && bydayNum[i] != 0) {
                return false;
            }
            mask |= 1 << byday[i];
        }
        return mask == (1 << MO | 1 << TU | 1 << WE | 1 << TH | 1 << FR);
    }

    /** True for a monthly rule on one weekday of one week ("the 2nd Tuesday", "the last Friday"). */
    public boolean repeatsMonthlyOnDayCount() {
        return freq == MONTHLY && bydayCount == 1 && bymonthdayCount == 0 && bydayNum != null && bydayNum[0] != 0;
    }

    /** Time.weekDay (0 = Sunday) to a day value. */
    public static int timeDay2Day(int timeDay) {
        return timeDay + 1;
    }

    public static int day2TimeDay(int day) {
        return day - 1;
    }

    /** Day value to java.util.Calendar's DAY_OF_WEEK. */
    public static int day2CalendarDay(int day) {
        return day;
    }

    public static int calendarDay2Day(int calendarDay) {
        return calendarDay;
    }
}
