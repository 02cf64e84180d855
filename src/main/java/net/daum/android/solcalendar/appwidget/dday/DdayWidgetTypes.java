/*
 * Turns a D-day widget style index into its analytics label, with the index itself as the
 * fallback.
 */
package net.daum.android.solcalendar.appwidget.dday;

/**
 * Analytics labels of the D-day widget's styles 0-2.
 */
final class DdayWidgetTypes {
    private static final String[] NAMES = { "Oval", "Oval border", "Transparent" };

    private DdayWidgetTypes() {
    }

    static String getStrTypeAppWidgetDday(int type) {
        // Anything outside 0-2, negatives included, becomes its number as text: 5 gives "5".
        return type >= 0 && type < NAMES.length ? NAMES[type] : String.valueOf(type);
    }
}
