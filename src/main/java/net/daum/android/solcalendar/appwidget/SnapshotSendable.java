package net.daum.android.solcalendar.appwidget;

import android.content.Context;

/**
 * A widget provider that reports its placed widgets in the monthly snapshot (SnapshotReceiver
 * makes one through its public no-argument constructor).
 */
public interface SnapshotSendable {
    void sendSnapshot(Context context, int[] appWidgetIds);
}
