package net.daum.android.solcalendar.sticker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/**
 * The confirmation-code dialog's buttons (it does not close by itself): confirm checks the code,
 * which closes the dialog and opens the download dialog when it is right; any other button cancels.
 */
class ConfirmDialogCancelListener implements CustomPopupDialogBuilder.CustomPopupDialogOnClickListener {
    private final StickerPicker picker;
    private final Context context;
    private final View view;
    private final StickerPack pack;

    ConfirmDialogCancelListener(final StickerPicker picker, final Context context, final View view, final StickerPack pack) {
        this.picker = picker;
        this.context = context;
        this.view = view;
        this.pack = pack;
    }

    @Override
    public void onClick(final Dialog dialog, final int which, final int position) {
        if (which == CustomPopupDialogBuilder.ButtonType.POSITIVE) {
            picker.checkConfirmCode(context, dialog, view, pack);
        } else {
            dialog.dismiss();
        }
    }
}
