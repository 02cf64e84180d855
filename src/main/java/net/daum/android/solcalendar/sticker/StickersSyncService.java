/*
 * Hosts one StickerSyncAdapter shared across service instances in the process, created lazily
 * under a lock, and hands its binder to the system on bind.
 */
package net.daum.android.solcalendar.sticker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class StickersSyncService extends Service {
    private static StickerSyncAdapter syncAdapter;
    private static final Object syncLock = new Object();

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new StickerSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
