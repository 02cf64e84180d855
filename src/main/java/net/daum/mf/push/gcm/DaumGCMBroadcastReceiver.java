/*
 * Routes GCM broadcasts caught by the GCM library's receiver to this package's GCMIntentService.
 */
package net.daum.mf.push.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class DaumGCMBroadcastReceiver extends GCMBroadcastReceiver {
	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBroadcastReceiver#getGCMIntentServiceClassName(android.content.Context)
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// The base receiver starts the service named here.
		return GCMIntentService.class.getName();
	}
}
