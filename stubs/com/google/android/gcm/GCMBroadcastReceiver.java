// Stand-in for the GCM client library (not served by any registry): hands the c2dm REGISTRATION and
// RECEIVE intents to the app's GCM intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action) || GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
		}
	}

	/** Class name of the service to start; by default {@code <package>.GCMIntentService}. */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
