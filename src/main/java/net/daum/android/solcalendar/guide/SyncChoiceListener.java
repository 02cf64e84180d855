/*
 * Listener for the existing-accounts dialog. Only the positive button acts: it asks the activity
 * to confirm adding an account of the stored type, carrying the request code through so the
 * returned result can be matched.
 */
package net.daum.android.solcalendar.guide;

import android.app.Dialog;

import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/**
 * The answer to "these accounts already sync": OK adds another account of the type.
 */
class SyncChoiceListener implements CustomPopupDialogBuilder.CustomPopupDialogOnClickListener {
    private final ImageGuideActivity activity;
    private final String type;
    private final int requestCode;

    SyncChoiceListener(ImageGuideActivity activity, String type, int requestCode) {
        this.activity = activity;
        this.type = type;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(Dialog dialog, int which, int position) {
        if (which == CustomPopupDialogBuilder.ButtonType.POSITIVE) {
            // Passes an empty Object array along with the unchanged type and request code; every
            // other button does nothing.
            activity.showAccountConfirm(new Object[0], type, requestCode);
        }
    }
}
