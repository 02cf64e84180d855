package net.daum.android.solcalendar.appwidget.today;

/**
 * Defaults of the today widget's toggles before the user saves them.
 */
final class WidgetDefaults {
    static final boolean SHOW_COUNT = true;
    static final boolean SHOW_LUNAR = false;

    private WidgetDefaults() {
    }
}
