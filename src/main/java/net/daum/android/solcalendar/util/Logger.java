package net.daum.android.solcalendar.util;

/**
 * Tagless logging used by the later-version classes. Every line goes through DebugUtils under one
 * fixed tag, so it follows DebugUtils' rules: only errors are kept, and an exception is reported
 * to the crash log.
 */
public final class Logger {

    private static final String TAG = "SolCalendar";

    private Logger() {
    }

    public static void debug(String message) {
        DebugUtils.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        DebugUtils.d(tag, message);
    }

    public static void d(String message) {
        debug(message);
    }

    public static void verbose(String message) {
        DebugUtils.v(TAG, message);
    }

    public static void info(String message) {
        DebugUtils.i(TAG, message);
    }

    public static void warn(String message) {
        DebugUtils.w(TAG, message);
    }

    public static void w(String message) {
        warn(message);
    }

    public static void error(String message) {
        DebugUtils.e(TAG, message);
    }

    public static void e(String message) {
        error(message);
    }

    public static void error(Throwable t) {
        DebugUtils.e(TAG, t, String.valueOf(t));
    }

    /** The exception may be null (callers pass e.getCause()); then only the message is logged. */
    public static void error(String message, Throwable t) {
        if (t == null) {
            error(message);
        } else {
            DebugUtils.e(TAG, t, message);
        }
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void exception(Throwable t) {
        error(t);
    }

    public static void printStackTrace(Throwable t) {
        error(t);
    }
}
