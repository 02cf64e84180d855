// Stand-in for an ORMLite content-provider library (not served by any registry), built on ORMLite 4.48:
// holder of the arguments of one query, insert, update or delete.
package com.minerix.ormlite.android.framework;

import android.content.ContentValues;
import android.net.Uri;

public class Parameter implements DeleteParameters, InsertParameters, QueryParameters, UpdateParameters {
	private final Uri uri;
	private final String[] projection;
	private final ContentValues values;
	private final String selection;
	private final String[] selectionArgs;
	private final String sortOrder;

	/** Query arguments. */
	public Parameter(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		this(uri, projection, null, selection, selectionArgs, sortOrder);
	}

	/** Insert, update or delete arguments. */
	public Parameter(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		this(uri, null, values, selection, selectionArgs, null);
	}

	private Parameter(Uri uri, String[] projection, ContentValues values, String selection, String[] selectionArgs, String sortOrder) {
		this.uri = uri;
		this.projection = projection;
		this.values = values;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
	}

	public Uri getUri() {
		return uri;
	}

	public String getSelection() {
		return selection;
	}

	public String[] getSelectionArgs() {
		return selectionArgs;
	}

	public ContentValues getValues() {
		return values;
	}

	public String[] getProjection() {
		return projection;
	}

	public String getSortOrder() {
		return sortOrder;
	}
}
