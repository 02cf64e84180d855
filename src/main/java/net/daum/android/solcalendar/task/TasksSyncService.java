/*
 * Hosts the tasks sync adapter: one adapter per process is built under a lock the first time the
 * service is created, and each bind returns its binder.
 */
package net.daum.android.solcalendar.task;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class TasksSyncService extends Service {
	private static final Object syncAdapterLock = new Object();
    private static TasksSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                Context context = getApplicationContext();
                syncAdapter = new TasksSyncAdapter(context, true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system runs onCreate before onBind, so the adapter already exists here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
