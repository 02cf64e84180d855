/*
 * Forwards each sticker-change notification to StickerPicker.loadPacks, so the picker rereads its
 * packs whenever they change.
 */
package net.daum.android.solcalendar.sticker;

import net.daum.android.solcalendar.util.StickerChangeListener;

/** Reloads the picker's packs when they change. */
class StickerChangeObserver implements StickerChangeListener {
    private final StickerPicker picker;

    StickerChangeObserver(final StickerPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onStickersChanged() {
        picker.loadPacks();
    }
}
