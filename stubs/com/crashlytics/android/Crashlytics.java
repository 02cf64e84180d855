// Stand-in for the Crashlytics crash-reporting SDK (not served by any registry): start() notes that it
// started; after that, log lines and exceptions go to android.util.Log. Nothing is sent anywhere.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static volatile boolean started;

    private Crashlytics() {
    }

    public static void start(Context context, float delay) {
        started = true;
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void log(int priority, String tag, String msg) {
        if (started) {
            Log.println(priority, tag, String.valueOf(msg));
        }
    }

    public static void logException(Throwable throwable) {
        if (started) {
            Log.e(TAG, "non-fatal", throwable);
        }
    }
}
