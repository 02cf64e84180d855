package net.daum.android.solcalendar.sticker;

/**
 * Kind of a sticker pack: plain stickers, or date marks (DB type 1).
 */
public enum StickerType {
    NORMAL, DATE_MARK
}
