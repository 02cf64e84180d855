package net.daum.android.solcalendar.calendar;

/**
 * A category that items are filed under, shown by its colour and sticker.
 */
public interface CalendarCategory extends Entity {
    String getTitle();

    String getDescription();

    String getStickerId();

    int getDisplayColor();
}
