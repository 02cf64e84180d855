package net.daum.android.solcalendar.appwidget.dday;

/**
 * The style label the configuration screen reports; the same labels as the widget's snapshot.
 */
final class AppWidgetDdayTypeValue {
    private AppWidgetDdayTypeValue() {
    }

    static String getName(int type) {
        return DdayWidgetTypes.getStrTypeAppWidgetDday(type);
    }
}
