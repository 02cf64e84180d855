package net.daum.android.solcalendar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
