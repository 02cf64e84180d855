// Stand-in for the GCM client library (not served by any registry). There is no push cloud here:
// register/unregister answer at once with a REGISTRATION intent carrying error SERVICE_NOT_AVAILABLE,
// delivered to the app's GCMBaseIntentService subclass.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_ERROR = "error";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private GCMRegistrar() {
	}

	/** @throws UnsupportedOperationException below API 8 (GCM's minimum) */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** @throws IllegalStateException when no receiver of the app handles the REGISTRATION action */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for action " + ACTION_REGISTRATION);
		}
	}

	public static void register(Context context, String... senderIds) {
		deliverServiceNotAvailable(context);
	}

	public static void unregister(Context context) {
		deliverServiceNotAvailable(context);
	}

	private static void deliverServiceNotAvailable(Context context) {
		String serviceName = findIntentService(context);
		if (serviceName == null) {
			// like an intent to an absent push client: nothing answers
			Log.w("GCMRegistrar", "No GCMBaseIntentService declared in the manifest");
			return;
		}
		Intent intent = new Intent(ACTION_REGISTRATION).setClassName(context, serviceName)
				.putExtra(EXTRA_ERROR, ERROR_SERVICE_NOT_AVAILABLE);
		context.startService(intent);
	}

	private static String findIntentService(Context context) {
		try {
			ServiceInfo[] services = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			if (services != null) {
				for (ServiceInfo service : services) {
					try {
						if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
							return service.name;
						}
					} catch (ClassNotFoundException e) {
						// a declared service that isn't in this build
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// own package: not reached
		}
		return null;
	}
}
