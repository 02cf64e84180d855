package net.daum.android.solcalendar.calendar;

/**
 * An item that shows on the calendar: a title over a span of time, with its colour, sticker and
 * category. Long.MAX_VALUE marks a start or end that is not set.
 */
public interface Component extends Entity {
    String getTitle();

    String getDescription();

    long getStart();

    long getEnd();

    boolean isAllDay();

    int getDisplayColor();

    String getStickerId();

    long getCategoryId();
}
