/*
 * Hands the place tapped in the search results dialog to the map activity so it gets the marker;
 * other clicks of the dialog do nothing.
 */
package net.daum.android.solcalendar.location.map.google;

import android.app.Dialog;

import java.util.ArrayList;

import net.daum.android.solcalendar.location.map.model.Place;
import net.daum.android.solcalendar.view.widget.CustomPopupDialogBuilder;

/**
 * A place picked in the results dialog gets the marker.
 */
class SearchResultDialogListener implements CustomPopupDialogBuilder.CustomPopupDialogOnClickListener {
	private final GoogleMapActivity activity;
	private final ArrayList<Place> places;

	/**
	 * places must be the list the dialog shows, in the same order, since the clicked position
	 * indexes straight into it.
	 */
	SearchResultDialogListener(GoogleMapActivity activity, ArrayList<Place> places) {
		this.activity = activity;
		this.places = places;
	}

	@Override
	public void onClick(Dialog dialog, int which, int position) {
		// Only item taps carry a list position; button clicks fall through.
		if (which == CustomPopupDialogBuilder.ButtonType.ITEM) {
			activity.selectSearchResult(places.get(position));
		}
	}
}
