/*
 * Checked exception holding only a message; the client controller's setClient declares it.
 */
package net.daum.android.solcalendar.caldav.exception;

@SuppressWarnings("serial")
public class CalDAVProtocolException extends Exception {
    public CalDAVProtocolException(String string) {
        super(string);
    }
}
