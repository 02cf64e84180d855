// Stand-in for the Facebook SDK's app-events logger (not served by any registry): activation is only
// written to android.util.Log; nothing is sent.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        activateApp(context, null);
    }

    public static void activateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger", "activateApp " + context.getPackageName() + " appId=" + applicationId);
    }
}
