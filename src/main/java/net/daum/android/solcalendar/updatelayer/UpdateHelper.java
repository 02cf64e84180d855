package net.daum.android.solcalendar.updatelayer;

import android.content.Context;

import net.daum.android.solcalendar.util.PreferenceUtils;

/**
 * What the server's notice pages ("update layers") have been: shown, or not to be shown again,
 * per layer uid, in the update guides' preference file.
 */
public class UpdateHelper {
    private static final String SHARED_PREFS_NAME = net.daum.android.solcalendar.util.UpdateHelper.SHARED_PREFS_NAME;

    public static void markShown(Context context, int uid) {
        PreferenceUtils.putSharedPreference(context, SHARED_PREFS_NAME, "update_layer_shown_" + uid, true);
    }

    public static void markNeverShowAgain(Context context, int uid) {
        PreferenceUtils.putSharedPreference(context, SHARED_PREFS_NAME, "update_layer_never_show_" + uid, true);
    }
}
