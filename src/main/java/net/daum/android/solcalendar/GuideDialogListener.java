package net.daum.android.solcalendar;

import android.app.Dialog;

import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/**
 * The QQ and 139 guide: those mail accounts sync through Exchange, so OK starts the Exchange
 * set-up.
 */
class GuideDialogListener implements CustomPopupDialogBuilder.CustomPopupDialogOnClickListener {
    private final EncourageSyncAccountActivity activity;

    GuideDialogListener(EncourageSyncAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(Dialog dialog, int which, int position) {
        if (which == CustomPopupDialogBuilder.ButtonType.POSITIVE) {
            activity.addAccount2("com.google.android.exchange", "com.android.exchange");
        }
    }
}
