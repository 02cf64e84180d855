/*
 * Checked exception that carries only a message string and no cause.
 */
package net.daum.android.solcalendar.caldav.exception;

@SuppressWarnings("serial")
public class IcsParseException extends Exception {
    public IcsParseException(String string) {
        super(string);
    }
}
