package net.daum.android.solcalendar.sticker;

import java.util.Comparator;

/** Tab order of the packs: promoted packs first, then in the server's order (row id). */
class StickerPackComparator implements Comparator<StickerPack> {
    @Override
    public int compare(final StickerPack lhs, final StickerPack rhs) {
        if (lhs.isPromoted() != rhs.isPromoted()) {
            return lhs.isPromoted() ? -1 : 1;
        }
        return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
    }
}
