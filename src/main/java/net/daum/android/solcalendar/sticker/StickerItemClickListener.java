package net.daum.android.solcalendar.sticker;

/**
 * A tapped sticker is the picker's selection; a tap on a pack not downloaded yet opens its event
 * (confirmation code, friends) or its download dialog.
 */
class StickerItemClickListener implements StickerAdapter.OnStickerClickListener {
    private final StickerPicker picker;
    private final StickerPack pack;

    StickerItemClickListener(final StickerPicker picker, final StickerPack pack) {
        this.picker = picker;
        this.pack = pack;
    }

    @Override
    public void onStickerClick(final String sticker) {
        if (sticker != null) {
            picker.selectedSticker = sticker;
            picker.notifySelected(sticker);

        } else if (picker.checkConnection()) {
            if (pack.isEvent()) {
                picker.onPackClicked(pack);
            } else {
                picker.showDownloadDialog(pack);
            }
        }
    }
}
