/*
 * Autocomplete adapter whose filter queries the place provider's text search off the UI thread,
 * then replaces both the shown strings and a parallel list of references. The two lists are
 * refilled together in publishResults, so position n of the adapter and position n of references
 * describe the same place.
 */
package net.daum.android.solcalendar.location.map.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.location.provider.TextSearchContract;

/**
 * The search field's suggestions: the places API's completions of the typed text, through the
 * place provider. Each item is "name, address"; getReference gives the place's reference.
 */
public class DropdownAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * Stays parallel to the adapter's items only because publishResults fills both lists together.
	 */
	private final List<String> references = new ArrayList<String>();

	public DropdownAdapter(Context context, int resource) {
		super(context, resource);
		this.context = context;
	}

	public String getReference(int position) {
		// A position outside the current results throws IndexOutOfBoundsException.
		return references.get(position);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<String[]> found = new ArrayList<String[]>();
				// A null or empty constraint skips the query and publishes an empty list, which
				// clears the suggestions.
				if (constraint != null && constraint.length() > 0) {
					// Appends the path segment google and the typed text as the query parameter;
					// Uri.Builder encodes the text.
					Uri uri = TextSearchContract.CONTENT_URI.buildUpon().appendPath("google")
							.appendQueryParameter("query", constraint.toString()).build();
					Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
					while (cursor != null && cursor.moveToNext()) {
						// Columns 2 and 3 joined with ", " form the label and column 1 is the
						// reference; for example, Cafe and Main St give "Cafe, Main St".
						found.add(new String[] { cursor.getString(2) + ", " + cursor.getString(3), cursor.getString(1) });
					}
					if (cursor != null) {
						cursor.close();
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Both lists are cleared first, so old labels never pair with new references.
				clear();
				references.clear();
				for (String[] item : (List<String[]>) results.values) {
					add(item[0]);
					references.add(item[1]);
				}
				notifyDataSetChanged();
			}
		};
	}
}
