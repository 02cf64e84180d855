package net.daum.android.solcalendar.sticker;

/** Hands the loaded pack rows to the picker. */
class PacksLoadCallback {
    final StickerPicker picker;

    PacksLoadCallback(final StickerPicker picker) {
        this.picker = picker;
    }

    void onPacksLoaded(final StickerPack[] packs) {
        picker.showPacks(packs);
    }
}
