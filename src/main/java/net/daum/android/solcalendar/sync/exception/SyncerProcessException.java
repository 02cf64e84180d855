/*
 * Checked exception that carries only a message string, with no wrapped cause.
 */
package net.daum.android.solcalendar.sync.exception;

public class SyncerProcessException extends Exception {
    private static final long serialVersionUID = 1L;

    public SyncerProcessException(String message) {
        super(message);
    }
}
