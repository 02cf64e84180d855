package net.daum.android.solcalendar.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the calendar SyncAdapter for the system's sync manager
 * (action android.content.SyncAdapter, meta-data @xml/syncadapter). One adapter serves all binds.
 */
public class SyncService extends Service {

	private static final Object sLock = new Object();
	private static SyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (sLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
