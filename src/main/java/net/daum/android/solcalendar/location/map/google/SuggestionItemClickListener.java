package net.daum.android.solcalendar.location.map.google;

import android.view.View;
import android.widget.AdapterView;

/**
 * A picked suggestion looks up the place's details, which then get the marker.
 */
class SuggestionItemClickListener implements AdapterView.OnItemClickListener {
	private final GoogleMapActivity activity;

	SuggestionItemClickListener(GoogleMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.hideKeyboard();
		activity.showSearchProgress();
		activity.searchPlaceDetails(activity.suggestAdapter.getReference(position));
	}
}
