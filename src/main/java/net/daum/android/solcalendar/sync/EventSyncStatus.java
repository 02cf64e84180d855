/*
 * Classifies the current row of an event cursor into one of five status codes used during sync.
 * getStatus runs its checks in a fixed order: deleted, created, updated, then excepted. The first
 * match wins, so a deleted row that is also dirty reports DELETED. A row that matches none of the
 * checks stays UNMODIFIED. The cursor must already be positioned on a row.
 */
package net.daum.android.solcalendar.sync;

import android.database.Cursor;

import com.android.internal.provider.CompatibleCalendarContract;

import net.daum.android.solcalendar.util.DebugUtils;

public class EventSyncStatus {

    public static final int DELETED = 0;
    public static final int CREATED = 1;
    public static final int UPDATED = 2;
    public static final int UNMODIFIED = 3;
    public static final int EXCEPTED = 4;

    public static final int getStatus(Cursor c) {

        // If any exception occurs while reading columns, the result stays UNMODIFIED, because
        // status is assigned only after a check returns.
        int status = UNMODIFIED;

        try {

            if (deleted(c)) {
                status = DELETED;
            } else if (created(c)) {
                status = CREATED;
            } else if (updated(c)) {
                status = UPDATED;
            } else if (excepted(c)) {
                status = EXCEPTED;
            }

        } catch (Exception e) {
            DebugUtils.e(EventSyncStatus.class.getSimpleName(), e);
        }
        return status;
    }

    private static final boolean deleted(Cursor c) {
        return (c.getInt(c.getColumnIndex(CompatibleCalendarContract.Events.DELETED)) == 0) ? false : true;
    }

    private static final boolean created(Cursor c) {
        // A row with no _sync_id counts as created unless its eventStatus is 2. Such a row goes on
        // to the dirty check and reports UPDATED if dirty, otherwise EXCEPTED.
        return (c.getString(c.getColumnIndex("_sync_id")) == null) && !excepted(c) ? true : false;
    }

    private static final boolean updated(Cursor c) {
        // Any non-zero dirty flag counts as updated, not only 1.
        return (c.getInt(c.getColumnIndex(CompatibleCalendarContract.Events.DIRTY)) == 0) ? false : true;
    }

    // eventStatus 2: canceled
    private static final boolean excepted(Cursor c) {
        return (c.getInt(c.getColumnIndex("eventStatus")) == 2) ? true : false;
    }

    private static final boolean unmodified(Cursor c) {
        return !deleted(c) && !created(c) && !updated(c) && !excepted(c) ? true : false;
    }
}
