// Stand-in for the platform's internal calendarcommon2 library (not public API, not served): the
// recurrence columns of one event (RRULE, RDATE, EXRULE, EXDATE). RecurrenceProcessor parses and
// expands them; several rules in one column are separated by newlines.
package com.android.internal.calendarcommon2;

public class RecurrenceSet {
    final String rrule, rdate, exrule, exdate;

    public RecurrenceSet(String rrule, String rdate, String exrule, String exdate) {
        this.rrule = rrule;
        this.rdate = rdate;
        this.exrule = exrule;
        this.exdate = exdate;
    }
}
