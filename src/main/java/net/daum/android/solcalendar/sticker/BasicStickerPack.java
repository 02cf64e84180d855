/*
 * A fixed StickerPack for the built-in stickers. Every getter returns a constant, so the pack has
 * no URLs and no event, and it never counts as downloaded.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;

import net.daum.android.solcalendar.R;

/**
 * The picker's first tab: the built-in stickers of StickerHelper (assets/stickers), always there,
 * never downloaded.
 */
class BasicStickerPack implements StickerPack {
    /**
     * Stands in the pack-id slot where other packs carry their own id.
     */
    static final String PACK_ID = "basic";

    @Override
    public long getId() {
        // No database row stands behind this pack, so there is no row id to return.
        return -1L;
    }

    @Override
    public String getPackId() {
        return PACK_ID;
    }

    @Override
    public String getName(final Context context) {
        return context.getString(R.string.sticker_basic);
    }

    @Override
    public StickerType getType() {
        return StickerType.NORMAL;
    }

    @Override
    public String getIconUrl() {
        // All four URL getters return empty strings, so nothing is ever fetched for this pack.
        return "";
    }

    @Override
    public String getPromotionImageUrl() {
        return "";
    }

    @Override
    public String getPreviewImageUrl() {
        return "";
    }

    @Override
    public String getZipUrl() {
        return "";
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public boolean isPromoted() {
        return false;
    }

    @Override
    public boolean isDownloaded() {
        // Reports not downloaded because its stickers come from the assets, not a download.
        return false;
    }

    @Override
    public long getDownloaded() {
        // Long.MAX_VALUE is the value StickerPack documents for a pack that has not been
        // downloaded, which matches isDownloaded.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isEvent() {
        return false;
    }

    @Override
    public int getEventType() {
        // Event type 0 goes with isEvent returning false, and all the event strings are empty.
        return 0;
    }

    @Override
    public String getEventLink() {
        return "";
    }

    @Override
    public String getEventText() {
        return "";
    }

    @Override
    public String getEventCode() {
        return "";
    }

    @Override
    public String getEventButton() {
        return "";
    }

    @Override
    public String getEventDescription() {
        return "";
    }
}
