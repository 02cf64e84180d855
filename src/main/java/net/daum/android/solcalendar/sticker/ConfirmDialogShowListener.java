/*
 * Sets up the confirmation-code dialog once it is shown: it registers itself as the code field's
 * editor-action listener, focuses the field and asks for the soft keyboard. After that, any editor
 * action runs StickerPicker.checkConfirmCode with the same dialog, view and pack the confirm
 * button uses.
 */
package net.daum.android.solcalendar.sticker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/** Once the confirmation-code dialog shows: the keyboard opens on the code field, and its done key confirms. */
class ConfirmDialogShowListener implements DialogInterface.OnShowListener, TextView.OnEditorActionListener {
    private final StickerPicker picker;
    private final EditText editText;
    private final Context context;
    private final Dialog dialog;
    private final View view;
    private final StickerPack pack;

    ConfirmDialogShowListener(final StickerPicker picker, final EditText editText, final Context context,
                              final Dialog dialog, final View view, final StickerPack pack) {
        this.picker = picker;
        this.editText = editText;
        this.context = context;
        this.dialog = dialog;
        this.view = view;
        this.pack = pack;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        editText.setOnEditorActionListener(this);
        // Focus comes first because showSoftInput with SHOW_IMPLICIT is only a request, and it
        // applies to the focused field.
        editText.requestFocus();
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Every action id and key event runs the check, not only the done key. Returning true
        // consumes the action, so the field does no default handling.
        picker.checkConfirmCode(context, dialog, view, pack);
        return true;
    }
}
