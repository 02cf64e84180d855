/*
 * Each tab holds its own pack id. A tap records it as the preselected pack and then refreshes the
 * picker so that pack shows.
 */
package net.daum.android.solcalendar.sticker;

import android.view.View;

/** Shows the tapped tab's pack. */
class TabClickListener implements View.OnClickListener {
    private final StickerPicker picker;
    private final String packId;

    TabClickListener(final StickerPicker picker, final String packId) {
        this.picker = picker;
        this.packId = packId;
    }

    @Override
    public void onClick(final View v) {
        picker.setPreselectedPack(packId);
        picker.refresh();
    }
}
