package net.daum.android.solcalendar.sticker;

/**
 * Told the key of the sticker picked in a StickerPicker (a built sticker's key, or a pack sticker's
 * StickerStore.buildSticker key).
 */
public interface OnStickerSelectListener {
    void onStickerSelected(String sticker);
}
