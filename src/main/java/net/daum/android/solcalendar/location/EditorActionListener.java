/*
 * Handles the search field's keyboard action and starts a search only for the search key with
 * non-blank text.
 */
package net.daum.android.solcalendar.location;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's search key searches the field's text and lists the results.
 */
class EditorActionListener implements TextView.OnEditorActionListener {
  private final SCMapActivity activity;

  EditorActionListener(SCMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    String query = v.getText().toString().trim();
    // Returning false leaves other actions to the system; a query of spaces such as "   " trims to
    // "" and is ignored too.
    if (actionId != EditorInfo.IME_ACTION_SEARCH || TextUtils.isEmpty(query)) {
      return false;
    }
    // The keyboard is hidden and the progress shown before the search is started.
    activity.hideKeyboard();
    activity.showProgress();
    activity.searchByQuery(query);
    return true;
  }
}
