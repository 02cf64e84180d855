package net.daum.android.solcalendar.calendar;

/**
 * Anything stored with a row id.
 */
public interface Entity {
    long getId();
}
