package net.daum.android.solcalendar.util;

/**
 * Told (on the main thread) when the downloadable sticker packs changed.
 */
public interface StickerChangeListener {
    void onStickersChanged();
}
