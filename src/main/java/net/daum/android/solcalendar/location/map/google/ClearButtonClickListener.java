/*
 * Clear-button handler that writes empty text straight into the activity's search field, so any
 * watcher on the field reacts as it would to an edit.
 */
package net.daum.android.solcalendar.location.map.google;

import android.view.View;

/**
 * The clear button empties the search field.
 */
class ClearButtonClickListener implements View.OnClickListener {
	private final GoogleMapActivity activity;

	ClearButtonClickListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.searchText.setText("");
	}
}
