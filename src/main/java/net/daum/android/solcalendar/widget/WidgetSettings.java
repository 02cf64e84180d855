package net.daum.android.solcalendar.widget;

import android.content.Context;

import net.daum.android.solcalendar.view.widget.ReminderHelper;

/**
 * Where the "before" and "after" words stand in a time-left label, for the locale
 * (ReminderHelper.PREFIX or POSTFIX), as the reminder rows word it.
 */
public final class WidgetSettings {
    private WidgetSettings() {
    }

    /** The place of the word of a time still ahead. */
    public static int getDisplayStyle(Context context) {
        return ReminderHelper.agoStringIndex(context);
    }

    /** The place of the word of a time already past. */
    public static int getDisplayMode(Context context) {
        return ReminderHelper.afterStringIndex(context);
    }
}
