package net.daum.android.solcalendar.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import net.daum.android.solcalendar.util.PreferenceUtils;

/**
 * Values every call to the app's web APIs carries.
 */
public class APITools {
    private static final String KEY_DEVICE_UID = "api_device_uid";
    private static final String API_KEY = "YOUR_APP_KEY";

    /**
     * An id made once per install and kept in the app's preferences.
     */
    public static synchronized String getDeviceUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PreferenceUtils.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_DEVICE_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_UID, uid).commit();
        }
        return uid;
    }

    /** The key the share API expects in its x-apikey header (the placeholder the URLs use too). */
    public static String getApiKey() {
        return API_KEY;
    }
}
