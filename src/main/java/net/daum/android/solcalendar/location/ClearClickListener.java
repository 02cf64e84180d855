/*
 * Click handler for the map picker's clear button.
 */
package net.daum.android.solcalendar.location;

import android.view.View;
import android.widget.TextView;

import net.daum.android.solcalendar.R;

/**
 * The clear button empties the search field and hides itself.
 */
class ClearClickListener implements View.OnClickListener {
  private final SCMapActivity activity;

  ClearClickListener(SCMapActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    ((TextView) activity.findViewById(R.id.attachMapSearchQueryEditText)).setText("");
    // The clicked view is the clear button itself; it is hidden only after the field has been
    // emptied.
    v.setVisibility(View.GONE);
  }
}
