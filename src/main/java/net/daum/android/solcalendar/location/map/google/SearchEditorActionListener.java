/*
 * Lets the search key of the soft keyboard start the map activity's search; any other editor
 * action is left alone.
 */
package net.daum.android.solcalendar.location.map.google;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's search key searches the field's text.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener {
	private final GoogleMapActivity activity;

	SearchEditorActionListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false for any other action hands it back to the TextView's default handling.
		if (actionId != EditorInfo.IME_ACTION_SEARCH) {
			return false;
		}
		activity.search();
		return true;
	}
}
