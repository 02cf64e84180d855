package net.daum.android.solcalendar.Kor2015;

import android.content.Context;

/**
 * State of the 2015 promotion that the sticker picker reads: whether the guide was completed (its
 * share done), which unlocks the "friends" sticker pack.
 */
public final class Kor2015Utils {
    public static final String PREFS_NAME = "net.daum.android.solcalendar.preference";
    public static final String KEY_GUIDE_COMPLETED = "event_kor_2015_completed";

    private Kor2015Utils() {
    }

    public static boolean hasCompletedGuide(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_GUIDE_COMPLETED, false);
    }
}
