package net.daum.android.solcalendar.briefing.pulltorefresh;

/**
 * The edge a refresh is pulled from.
 */
public enum Mode {
    PULL_FROM_START
}
