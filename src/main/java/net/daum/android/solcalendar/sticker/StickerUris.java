package net.daum.android.solcalendar.sticker;

import android.net.Uri;

/**
 * Roots of the sticker provider (StickersContentProvider): pack rows under stickerpacks, sticker
 * ids under stickers, images under images.
 */
public final class StickerUris {
    public static final Uri BASE_URI = Uri.parse("content://net.daum.android.solcalendar.stickers");
    public static final Uri PACKS_URI = Uri.withAppendedPath(BASE_URI, "stickerpacks");

    private StickerUris() {
    }
}
