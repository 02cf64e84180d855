package net.daum.android.solcalendar.location.map.google;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * After each layout the clear button shows only while the search field has text.
 */
class SearchTextLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final GoogleMapActivity activity;

	SearchTextLayoutListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		int visibility = activity.searchText.length() > 0 ? View.VISIBLE : View.GONE;
		if (activity.clearButton.getVisibility() != visibility) {
			activity.clearButton.setVisibility(visibility);
		}
	}
}
