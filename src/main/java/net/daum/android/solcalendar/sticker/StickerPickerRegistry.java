package net.daum.android.solcalendar.sticker;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The pickers alive in the process, so that a pack downloaded in one shows as downloaded in all. */
final class StickerPickerRegistry {
    private static final Map<StickerPicker, Boolean> pickers = Collections.synchronizedMap(new WeakHashMap<StickerPicker, Boolean>());

    private StickerPickerRegistry() {
    }

    static void register(final StickerPicker picker) {
        pickers.put(picker, Boolean.TRUE);
    }

    /** Reloads the packs of every live picker; on the main thread. */
    static void reloadAll() {
        synchronized (pickers) {
            for (final StickerPicker picker : pickers.keySet()) {
                picker.loadPacks();
            }
        }
    }
}
