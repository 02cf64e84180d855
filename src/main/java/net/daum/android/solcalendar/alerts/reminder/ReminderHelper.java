package net.daum.android.solcalendar.alerts.reminder;

import android.content.Context;
import android.content.Intent;

/**
 * What follows when the reminder overlay leaves the screen (folded to its icon or dismissed).
 */
public final class ReminderHelper {
    static final String ACTION_FIN_FAKE_ACTIVITY = "net.daum.android.solcalendar.alerts.reminder.FIN_FAKE_ACTIVITY";

    private ReminderHelper() {
    }

    /** The black screen held over the lock screen for the overlay (SCReminderFakeActivity) closes. */
    public static void onReminderHidden(Context context) {
        context.sendBroadcast(new Intent(ACTION_FIN_FAKE_ACTIVITY).setPackage(context.getPackageName()));
    }
}
