package net.daum.android.solcalendar;

import android.content.Context;

import java.text.Collator;
import java.util.Comparator;

import net.daum.android.solcalendar.model.CalendarModel;

/**
 * Orders calendars by account (type, then name) and then by display name, so each account's
 * calendars come together under one header.
 */
class CalendarComparator implements Comparator<CalendarModel> {
    private final Collator collator;

    CalendarComparator(Context context) {
        collator = Collator.getInstance(context.getResources().getConfiguration().locale);
    }

    @Override
    public int compare(CalendarModel a, CalendarModel b) {
        int order = compare(a.accountType, b.accountType);
        if (order == 0) {
            order = compare(a.accountName, b.accountName);
        }
        return order != 0 ? order : compare(a.calendarDisplayName, b.calendarDisplayName);
    }

    private int compare(String a, String b) {
        return collator.compare(a == null ? "" : a, b == null ? "" : b);
    }
}
