/*
 * Reads and writes rows of the calendar provider's reminders table through the URI returned by
 * getUriAsSyncAdapter. getRemindersForSync builds the event_id query. getReminderValues turns that
 * cursor into ReminderValue objects and closes it. delete and update address one row by appending
 * its id, and insert adds to the table as a whole, optionally naming an account.
 */
package net.daum.android.solcalendar.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;

import net.daum.android.solcalendar.util.DebugUtils;

public final class ReminderSyncContentHelper extends BaseSyncContentHelper {
	private static final String TAG = "ReminderSyncOperator";

	public ReminderSyncContentHelper(Context context) {
		super(context);
	}

	/**
	 * Selects the REMINDER_ALL columns of every reminder whose event_id equals targetEventId; the
	 * caller owns the returned cursor and must close it.
	 */
	public Cursor getRemindersForSync(final long targetEventId) {
		Cursor c = builder.select(SyncProjectionDomain.REMINDER_ALL).whereColumnEquals(
				"event_id", targetEventId).query(mContext,
				getUriAsSyncAdapter(CompatibleCalendarContract.Reminders.CONTENT_URI));
		return c;
	}

	public ArrayList<ReminderValue> getReminderValues(final long targetEventId) {
		ArrayList<ReminderValue> values = new ArrayList<ReminderValue>();
		Cursor c = getRemindersForSync(targetEventId);
		// A null or empty cursor skips the loop, so the method returns an empty list rather than
		// null.
		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					// Columns are looked up by name, so the order of REMINDER_ALL does not matter
					// here; a row whose lookup or read throws is logged and skipped while the
					// remaining rows are still read.
					try {
						ReminderValue v = new ReminderValue();
						v.id = c.getLong(c.getColumnIndexOrThrow("_id"));
						v.eventId = c.getLong(c.getColumnIndexOrThrow("event_id"));
						v.method = c.getInt(c.getColumnIndexOrThrow("method"));
						v.minute = c.getInt(c.getColumnIndexOrThrow("minutes"));
						values.add(v);
					} catch (Exception e) {
						DebugUtils.e(getClass().getSimpleName(), e);
					}
				} while (c.moveToNext());
			}
		}
		// Closed here because getRemindersForSync hands ownership of the cursor to this method.
		if (c != null) {
			c.close();
		}
		return values;
	}

	/**
	 * Appends id to the reminders URI and returns the number of rows the resolver deleted, 0 when
	 * no row has that id.
	 */
	public int delete(final long id) {
		return mContext.getContentResolver().delete(
				ContentUris.withAppendedId(getUriAsSyncAdapter(CompatibleCalendarContract.Reminders.CONTENT_URI), id), null,
				null);
	}

	/**
	 * Only the columns present in values are changed on the row with this id; the return value is
	 * the resolver's count of updated rows.
	 */
	public int update(final long id, final ContentValues values) {
		return mContext.getContentResolver().update(
				ContentUris.withAppendedId(getUriAsSyncAdapter(CompatibleCalendarContract.Reminders.CONTENT_URI), id), values,
				null, null);
	}

	public Uri insert(final ContentValues values) {
		return mContext.getContentResolver().insert(getUriAsSyncAdapter(CompatibleCalendarContract.Reminders.CONTENT_URI),
				values);
	}

	/**
	 * Same as the single-argument insert, but the reminders URI is built with the given account
	 * name and type.
	 */
	public Uri insert(final ContentValues values, final String accountName,
			final String accountType) {
		return mContext.getContentResolver().insert(
				getUriAsSyncAdapter(CompatibleCalendarContract.Reminders.CONTENT_URI, accountName, accountType), values);
	}

	private void trace(final String propKey, final Object value) {
		Log.d(TAG, propKey + " - " + value);
	}

	/**
	 * Inner, non-static class, so each instance is tied to a helper instance; minute holds the
	 * provider's "minutes" column.
	 */
	public class ReminderValue {
		public long eventId;
		public int method;
		public int minute;
		public long id;

		@Override
		public String toString() {
			// Prints as "id | eventId | method | minute", for example "7 | 42 | 1 | 10".
			return String.valueOf(this.id) + " | " + String.valueOf(this.eventId) + " | "
					+ String.valueOf(this.method) + " | "
					+ String.valueOf(this.minute);
		}
	}

}
