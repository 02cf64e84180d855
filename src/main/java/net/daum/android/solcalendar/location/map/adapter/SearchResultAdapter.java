/*
 * Array adapter of SearchResult rows. It takes the TextView built by the base getView and replaces
 * its text with a styled copy. Place items show their name joined with their address, and any
 * other result shows its name alone.
 */
package net.daum.android.solcalendar.location.map.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

import net.daum.android.solcalendar.location.map.google.GoogleMapActivity;
import net.daum.android.solcalendar.location.map.model.Place;
import net.daum.android.solcalendar.location.map.model.SearchResult;

/**
 * Rows of the search results dialog: the name (and a venue's address), with the searched text in
 * bold.
 */
public class SearchResultAdapter extends ArrayAdapter<SearchResult> {
	private String query;

	public SearchResultAdapter(Context context, int resource) {
		super(context, resource);
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds only if the row layout resource is a single TextView.
		TextView view = (TextView) super.getView(position, convertView, parent);
		SearchResult result = getItem(position);
		String text = result instanceof Place ? GoogleMapActivity.joinAddress(result.name, ((Place) result).address) : result.name;
		// A null text becomes the empty string, so SpannableString always gets a value.
		SpannableString styled = new SpannableString(text == null ? "" : text);
		if (!TextUtils.isEmpty(query)) {
			// The match ignores case using the default locale, and only its first occurrence is
			// bolded. For example, the query caf in "Blue Cafe" is found at 5, so characters 5 to
			// 8 are bolded.
			int at = styled.toString().toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
			if (at >= 0) {
				styled.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), at, at + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		view.setText(styled);
		return view;
	}
}
