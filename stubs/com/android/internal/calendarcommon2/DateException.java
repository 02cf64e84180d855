// Stand-in for the platform's internal calendarcommon2 library (not public API, not served): thrown when
// a recurrence set cannot be parsed or expanded.
package com.android.internal.calendarcommon2;

public class DateException extends Exception {
    public DateException(String message, Throwable cause) {
        super(message, cause);
    }
}
