package net.daum.android.solcalendar.sticker;

import android.content.ContentResolver;
import android.os.Bundle;
import android.view.View;

/** A long press on the built-in tab asks for the pack list now (a manual sync of the packs). */
class TabLongClickListener implements View.OnLongClickListener {
    private final StickerPicker picker;

    TabLongClickListener(final StickerPicker picker) {
        this.picker = picker;
    }

    @Override
    public boolean onLongClick(final View v) {
        if (!picker.checkConnection()) {
            return true;
        }
        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(null, StickerUris.BASE_URI.getAuthority(), extras);
        return true;
    }
}
