package net.daum.android.solcalendar.location;

import android.app.Dialog;

import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/**
 * A place picked in the results dialog is shown on the map.
 */
class DialogCancelListener implements CustomPopupDialogBuilder.CustomPopupDialogOnClickListener {
  private final SCMapActivity activity;

  DialogCancelListener(SCMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(Dialog dialog, int which, int position) {
    if (which == CustomPopupDialogBuilder.ButtonType.ITEM) {
      activity.selectSearchResult(position);
    }
  }
}
