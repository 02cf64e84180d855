package net.daum.android.solcalendar.briefing;

/**
 * One hour of the weather timeline.
 */
public class WeatherItem {
    public CharSequence time;
    public int iconResId;
    public Number temperature;
}
