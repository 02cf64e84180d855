/*
 * Watches the search field. Only afterTextChanged acts; the other two callbacks are left empty.
 */
package net.daum.android.solcalendar.location;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import net.daum.android.solcalendar.R;

/**
 * Typing shows the clear button and asks for suggestions of the text.
 */
class SearchTextWatcher implements TextWatcher {
  private final SCMapActivity activity;

  SearchTextWatcher(SCMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    String query = s.toString().trim();
    // Visibility follows the trimmed text, so input of only spaces hides the clear button.
    activity.findViewById(R.id.attachMapClearButton).setVisibility(query.length() > 0 ? View.VISIBLE : View.GONE);
    if (query.length() > 0) {
      // A suggestions search runs on every non-blank change, while emptying the field starts none.
      activity.searchLocation(query);
    }
  }
}
