// Stand-in for the GCM client library (not served by any registry): dispatches REGISTRATION and
// RECEIVE intents to the app's callbacks. Without a push cloud there are no registration retries.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	/** Sender ids the app registers with; the real client reads them to retry a registration. */
	protected String[] getSenderIds(Context context) {
		throw new IllegalStateException("sender ids not set");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * Called for SERVICE_NOT_AVAILABLE. Returning true asks for a retry, which this stand-in cannot
	 * make, so the error then goes to onError.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (!GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error) || onRecoverableError(context, error)) {
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
