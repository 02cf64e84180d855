package net.daum.android.solcalendar.sticker;

import android.content.Context;

/**
 * A sticker pack as the picker shows it: identity, images, download state and the optional event
 * (promotion) attached to it.
 */
public interface StickerPack {
    long getId();

    String getPackId();

    String getName(Context context);

    StickerType getType();

    String getIconUrl();

    String getPromotionImageUrl();

    String getPreviewImageUrl();

    String getZipUrl();

    boolean isNew();

    boolean isPromoted();

    boolean isDownloaded();

    /** Download time, Long.MAX_VALUE when not downloaded. */
    long getDownloaded();

    boolean isEvent();

    int getEventType();

    String getEventLink();

    String getEventText();

    String getEventCode();

    String getEventButton();

    String getEventDescription();
}
