package net.daum.android.solcalendar.Kor2015;

import android.content.Context;

import net.daum.android.solcalendar.sticker.StickerPicker;
import net.daum.android.solcalendar.util.AppWidgetPrefs;

/**
 * The holiday event's progress: a completed share finishes the guide, which unlocks the "friends"
 * sticker pack; a picker that opened the guide shows the pack again.
 */
public final class Kor2015Event {
    private static StickerPicker stickerPicker;

    private Kor2015Event() {
    }

    /** The picker of a launch from the sticker pack, or null for any other launch. */
    public static void setStickerPicker(StickerPicker picker) {
        stickerPicker = picker;
    }

    public static void onShareCompleted(Context context) {
        AppWidgetPrefs.putBoolean(context, Kor2015Utils.PREFS_NAME, Kor2015Utils.KEY_GUIDE_COMPLETED, true);
        if (stickerPicker != null) {
            stickerPicker.setPreselectedPack("friends");
            stickerPicker.refresh();
            stickerPicker = null;
        }
    }
}
