package net.daum.android.solcalendar;

import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.mf.tiara.TiaraEventTrackParamsBuilder;
import net.daum.mf.tiara.TiaraManager;

/**
 * Screen and event tracker. Hits are logged, and events go on to the companion library's tracker
 * (Tiara) as event hits: category, action, label and value in its te1 to te4. Events carry the
 * screen and source set by setScreen in the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static String sScreen;
    private static String sSource;

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label, Long value) {
        record("event", sScreen, sSource, category, action, label, value);
        // The tracker drops the hit until the app has initialized its event tracking.
        TiaraManager tiara = TiaraManager.getInstance();
        tiara.trackEvent(TiaraEventTrackParamsBuilder.createTiaraEventBuilder(tiara.getAppName(), category, action, label,
                value == null ? null : value.toString(), null, null));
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
