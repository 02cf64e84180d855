package net.daum.android.solcalendar.briefing.pulltorefresh;

/**
 * The direction the refreshable view scrolls in.
 */
public enum Orientation {
    VERTICAL
}
