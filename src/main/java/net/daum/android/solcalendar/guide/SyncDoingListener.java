package net.daum.android.solcalendar.guide;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/**
 * The OK of "sync is being set up": the icon whose set-up returned (its id is the request code)
 * is shown selected.
 */
class SyncDoingListener implements CustomPopupDialogBuilder.CustomPopupDialogOnClickListener {
    private final ImageGuideActivity activity;
    private final int requestCode;

    SyncDoingListener(ImageGuideActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(Dialog dialog, int which, int position) {
        View icon = activity.syncIconLayout.findViewById(requestCode);
        if (which == CustomPopupDialogBuilder.ButtonType.POSITIVE && icon instanceof ViewGroup) {
            icon.setSelected(true);
            ((ViewGroup) icon).getChildAt(0).setVisibility(View.VISIBLE);
        }
    }
}
