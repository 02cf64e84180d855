package net.daum.android.solcalendar;

import net.daum.android.solcalendar.util.DebugUtils;

/**
 * Screen and event tracker. No analytics collector is wired in, so hits are logged. Events carry
 * the screen and source set by setScreen.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static String sScreen;
    private static String sSource;

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label, Long value) {
        record("event", sScreen, sSource, category, action, label, value);
    }

    /** Same hit as trackEvent. */
    public static void sendEvent(String category, String action, String label, Long value) {
        trackEvent(category, action, label, value);
    }

    /** Sets the screen and sends a screen view for it. */
    public static void trackScreen(String screen, String source) {
        setScreen(screen, source);
        record("screen", screen, source);
    }

    public static void trackPage(String page) {
        trackScreen(page, null);
    }

    /** Names the screen later events belong to; null clears it. */
    public static void setScreen(String screen) {
        setScreen(screen, null);
    }

    public static void setScreen(String screen, String source) {
        sScreen = screen;
        sSource = source;
    }

    private static void record(String type, Object... fields) {
        StringBuilder hit = new StringBuilder(type);
        for (Object field : fields) {
            hit.append('|').append(field == null ? "" : field);
        }
        DebugUtils.d(TAG, hit);
    }
}
