/*
 * Handles the download dialog's buttons. The positive button starts a background download of the
 * pack, and after a successful install the picker is told on the main thread.
 */
package net.daum.android.solcalendar.sticker;

import android.app.Dialog;

import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/** The download dialog's button: downloads and installs the pack, then the picker shows it. */
class DownloadConfirmListener implements CustomPopupDialogBuilder.CustomPopupDialogOnClickListener {
    private final StickerPicker picker;
    private final StickerPack pack;

    DownloadConfirmListener(final StickerPicker picker, final StickerPack pack) {
        this.picker = picker;
        this.pack = pack;
    }

    @Override
    public void onClick(final Dialog dialog, final int which, final int position) {
        // Other buttons are ignored here, and the dialog is not dismissed by this code.
        if (which == CustomPopupDialogBuilder.ButtonType.POSITIVE) {
            StickerDownloader.download(picker.getContext(), pack, new Runnable() {
                @Override
                public void run() {
                    // This runs only after install succeeds, because StickerDownloader.download
                    // posts it to the main thread only in that case.
                    picker.onPackDownloaded(pack);
                }
            });
        }
    }
}
