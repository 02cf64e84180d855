/*
 * Turns a today widget style index into its analytics label, with the index itself as the
 * fallback.
 */
package net.daum.android.solcalendar.appwidget.today;

/**
 * Analytics labels of the today widget's styles 0-7.
 */
final class WidgetTypeNames {
    private static final String[] NAMES = { "Rect white", "Rect color", "Sol white", "Sol color", "Circle", "Rect border",
            "Translucent date", "Translucent weather" };

    private WidgetTypeNames() {
    }

    static String nameOf(int type) {
        // Anything outside 0-7, negatives included, becomes its number as text: 8 gives "8".
        return type >= 0 && type < NAMES.length ? NAMES[type] : String.valueOf(type);
    }
}
