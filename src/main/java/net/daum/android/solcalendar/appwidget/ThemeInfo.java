/*
 * Integer theme ids matched by the resource factory; THEME_UNDEFINED (-1) matches no resource
 * class.
 */
package net.daum.android.solcalendar.appwidget;

public final class ThemeInfo {
    public static final int THEME_UNDEFINED = -1;
    public static final int THEME_BLACK = 0;
    public static final int THEME_WHITE = 1;
    public static final int THEME_YELLOW = 2;
    public static final int THEME_BLUE = 3;
}
