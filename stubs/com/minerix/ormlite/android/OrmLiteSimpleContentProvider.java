// Stand-in for an ORMLite content-provider library (not served by any registry), built on ORMLite 4.48:
// a ContentProvider over the tables of an OrmLiteSqliteOpenHelper. URIs, MIME types and default sort
// order come from the AdditionalAnnotation annotations of the registered table classes; an ITEM URI
// adds "_id = ?" with its last segment as the value.
package com.minerix.ormlite.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.minerix.ormlite.android.framework.DeleteParameters;
import com.minerix.ormlite.android.framework.InsertParameters;
import com.minerix.ormlite.android.framework.MatcherController;
import com.minerix.ormlite.android.framework.MatcherPattern;
import com.minerix.ormlite.android.framework.Parameter;
import com.minerix.ormlite.android.framework.QueryParameters;
import com.minerix.ormlite.android.framework.UpdateParameters;

public abstract class OrmLiteSimpleContentProvider<T extends OrmLiteSqliteOpenHelper> extends ContentProvider {
	private MatcherController matcher;

	/** The helper class; used by the default {@link #getHelper()}. */
	protected abstract Class<T> getHelperClass();

	/** The helper for one operation; by default the shared helper of {@link OpenHelperManager}. */
	protected T getHelper() {
		return OpenHelperManager.getHelper(getContext(), getHelperClass());
	}

	/** Releases the helper taken by the default {@link #getHelper()}. */
	protected void releaseHelper() {
		OpenHelperManager.releaseHelper();
	}

	/** Sets the URI patterns; call from onCreate. */
	protected final void setMatcherController(MatcherController matcher) {
		this.matcher = matcher;
	}

	@Override
	public String getType(Uri uri) {
		return match(uri).mimeType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		T helper = getHelper();
		Cursor cursor = onQuery(helper, helper.getWritableDatabase(), match(uri), new Parameter(uri, projection, selection, selectionArgs, sortOrder));
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		T helper = getHelper();
		Uri item = onInsert(helper, helper.getWritableDatabase(), match(uri), new Parameter(uri, values, null, null));
		if (item != null) {
			notifyChange(uri);
		}
		return item;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		T helper = getHelper();
		int count = onUpdate(helper, helper.getWritableDatabase(), match(uri), new Parameter(uri, values, selection, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		T helper = getHelper();
		int count = onDelete(helper, helper.getWritableDatabase(), match(uri), new Parameter(uri, null, selection, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/** Query; a null sort order takes the table's @DefaultSortOrder. */
	public Cursor onQuery(T helper, SQLiteDatabase database, MatcherPattern pattern, QueryParameters args) {
		String sortOrder = args.getSortOrder() != null ? args.getSortOrder() : pattern.sortOrder;
		return database.query(pattern.table, args.getProjection(), where(pattern, args.getSelection()), whereArgs(pattern, args.getUri(), args.getSelectionArgs()),
				null, null, sortOrder);
	}

	/** Insert; returns content://<authority>/<path>/<new _id>, or null on failure. */
	public Uri onInsert(T helper, SQLiteDatabase database, MatcherPattern pattern, InsertParameters args) {
		long id = database.insert(pattern.table, null, args.getValues());
		return id < 0 ? null : ContentUris.withAppendedId(pattern.contentUri, id);
	}

	public int onUpdate(T helper, SQLiteDatabase database, MatcherPattern pattern, UpdateParameters args) {
		return database.update(pattern.table, args.getValues(), where(pattern, args.getSelection()), whereArgs(pattern, args.getUri(), args.getSelectionArgs()));
	}

	public int onDelete(T helper, SQLiteDatabase database, MatcherPattern pattern, DeleteParameters args) {
		return database.delete(pattern.table, where(pattern, args.getSelection()), whereArgs(pattern, args.getUri(), args.getSelectionArgs()));
	}

	private MatcherPattern match(Uri uri) {
		MatcherPattern pattern = matcher == null ? null : matcher.findMatcherPattern(uri);
		if (pattern == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return pattern;
	}

	private void notifyChange(Uri uri) {
		// no sync request: the app's own notifier decides about syncing
		getContext().getContentResolver().notifyChange(uri, null, false);
	}

	private static String where(MatcherPattern pattern, String selection) {
		if (!pattern.item) {
			return selection;
		}
		return selection == null || selection.length() == 0 ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] whereArgs(MatcherPattern pattern, Uri uri, String[] selectionArgs) {
		if (!pattern.item) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}
}
