package net.daum.android.solcalendar.common;

/**
 * Every action string is built on PACKAGE, so each stays unique to this app. Senders and receivers
 * must both use these constants rather than literal strings.
 */
public final class IntentActions {
    
    /**
     * Changing this value changes every action below. Any filter or comparison that holds the old
     * strings stops matching.
     */
    public static final String PACKAGE = "net.daum.android.solcalendar";
    
    /**
     * Called when a user clicks agenda entry.
     */
    public static String APP_WIDGET_AGENDA_CLICK = PACKAGE + ".appwidget.agenda.CLICK";
    
    /**
     * Called when user clicks widget refresh button on agenda.
     */
    public static String APP_WIDGET_AGENDA_REFRESH = PACKAGE + ".appwidget.agenda.REFRESH";
    
    /**
     * Called when user clicks date entry on agenda.
     */
    public static String APP_WIDGET_AGENDA_DATE_CLICK = PACKAGE + ".appwidget.agenda.date";
    
    /**
     * Called when user clicks the up arrow on agenda widget.
     */
    public static String APP_WIDGET_AGENDA_ARROW_UP_CLICK = PACKAGE + ".appwidget.agenda.ARROW_CLICK";
    
    /**
     * Called when user clicks the down arrow on agenda widget.
     */
    public static String APP_WIDGET_AGENDA_ARROW_DOWN_CLICK = PACKAGE + ".appwidget.agenda.ARROW_DOWN_CLICK";
    
    /**
     * Called when user clicks a row on agenda widget.
     */
    public static String APP_WIDGET_AGENDA_ROW_CLICK = PACKAGE + ".appwidget.agenda.ROW_CLICK";
    
    /**
     * Called when user clicks setting on agenda widget.
     */
    public static String APP_WIDGET_AGENDA_SETTING_CLICK = PACKAGE + ".appwidget.agenda.setting_CLICK";
    
    /**
     * Called when user clicks write on agenda widget.
     */
    public static String APP_WIDGET_AGENDA_WRITE_CLICK = PACKAGE + ".appwidget.agenda.write_CLICK";
    
    /**
     * Called when user clicks weather on agenda widget.
     */
    public static String APP_WIDGET_AGENDA_WEATHEAR = PACKAGE + ".appwidget.weather.click";

    /**
     * Called when app widget configuration is updated.
     */
    public static final String APP_WIDGET_CONFIGURATION_UPDATED
                = PACKAGE + ".appwidget.configuration.updated";

    /**
     * The app widget configuration called.
     */
    public static final String APP_WIDGET_CONFIGURATION_CALLED
                = PACKAGE + ".appwidget.configuration.called";
    
    /**
     * Called when user changed preference for widget 
     */
    public static final String APP_WIDGET_PREFERENCE_CHANGED
                = PACKAGE + ".appwidget.preference.changed";
    
    /**
     * month weather refresh
     */
    public static String APP_WIDGET_MONTH_WEATHER_UPDATE 
        = PACKAGE + ".appwidget.month_weather.update";
    /**
    * month view prev click
    */
    public static String APP_WIDGET_MONTH_VIEW_PREV 
        = PACKAGE + ".appwidget.month.view.prev";

    /**
    * month view next click
    */
    public static String APP_WIDGET_MONTH_VIEW_NEXT 
        = PACKAGE + ".appwidget.month.view.next";
    
    
}
