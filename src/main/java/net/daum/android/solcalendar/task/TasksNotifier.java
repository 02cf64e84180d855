package net.daum.android.solcalendar.task;

import android.content.Context;
import android.content.Intent;

/**
 * Tells observers of the tasks provider about a change. A change that is not the sync adapter's
 * is also broadcast as PROVIDER_CHANGED, which TasksSyncScheduler turns into a sync.
 */
class TasksNotifier {
    private final Context context;

    TasksNotifier(Context context) {
        this.context = context;
    }

    void notifyChange(boolean fromSyncAdapter) {
        context.getContentResolver().notifyChange(TasksContract.AUTHORITY_URI, null, false);
        if (!fromSyncAdapter) {
            context.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, TasksContract.AUTHORITY_URI));
        }
    }
}
