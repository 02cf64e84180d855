/*
 * Reads, inserts, updates and deletes rows of the calendar provider's attendee table. Every call
 * goes through a URI that marks the caller as a sync adapter. That URI is tagged with the
 * inherited account when one is set, or with an explicit account in the second insert.
 * getAttendeesForSync runs the query for one event, and getAttendeeValues turns its cursor into
 * AttendeeValue objects. The update and delete methods address a single row by appending the
 * attendee id to the URI. All methods use the context held by the base class, so it must be set
 * before any call.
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

public final class AttendeeSyncContentHelper extends BaseSyncContentHelper {

    private static final String TAG = "AttendeeSyncOperator";

    /**
     * Plain holder for one attendee row. As a non-static inner class, it can only be created
     * through a helper instance.
     */
    public class AttendeeValue {
        public long id;
        public long eventId;
        public String email;
        public String name;
        public int type;
        public int relationshipId;
        public int status;
    }

    public AttendeeSyncContentHelper(Context context) {
        super(context);
    }

    /**
     * Attendees 테이블에서 한가지 이벤트와 연관된 모든 값들을 얻어온다.
     * 해당 동기화기능을 사용하려면 setContext 가 선행되어야 한다.
     * 
     * @param targetEventId 이벤트 식별자
     */
    public Cursor getAttendeesForSync(long targetEventId) {
        // Selects only rows whose event_id equals the given id. The caller owns the returned
        // cursor and must close it; getAttendeeValues does this.
        return builder
                .select(SyncProjectionDomain.ATTENDEE_ALL)
                .whereColumnEquals("event_id", targetEventId)
                .query(mContext,
                        getUriAsSyncAdapter(CompatibleCalendarContract.Attendees.CONTENT_URI));
    }

    /**
     * 달력 이벤트에 대한 참석자 정보 목록 얻어오기 
     * 
     * @param targetEventId 일정식별자
     */
    public ArrayList<AttendeeValue> getAttendeeValues(long targetEventId) {
        ArrayList<AttendeeValue> values = new ArrayList<AttendeeValue>();

        Cursor c = getAttendeesForSync(targetEventId);
        // A null cursor or zero rows leaves the list empty, so callers get an empty list rather
        // than null.
        if(c != null && c.getCount() > 0) {
            if(c.moveToFirst()) {
                do {
                    // If a column is missing, getColumnIndexOrThrow throws. That row is logged and
                    // skipped, and the loop still reads the following rows.
                    try {
                        AttendeeValue attendee = new AttendeeValue();
                        attendee.id = c.getLong(c.getColumnIndexOrThrow("_id"));
                        attendee.eventId = c.getLong(c.getColumnIndexOrThrow("event_id"));
                        attendee.email = c.getString(c.getColumnIndexOrThrow("attendeeEmail"));
                        attendee.name = c.getString(c.getColumnIndexOrThrow("attendeeName"));
                        attendee.type = c.getInt(c.getColumnIndexOrThrow("attendeeType"));
                        attendee.relationshipId = c.getInt(c.getColumnIndexOrThrow("attendeeRelationship"));
                        attendee.status = c.getInt(c.getColumnIndexOrThrow("attendeeStatus"));
                        values.add(attendee);
                    } catch (Exception e) {
                        DebugUtils.e(getClass().getSimpleName(), e);
                    }
                } while (c.moveToNext());
            }
        }
        // The cursor is closed whether or not any rows were read. The returned objects hold plain
        // field values, so they stay usable afterwards.
        if (c != null) {
            c.close();
        }

        return values;
    }

    /**
     * 참석자 한 명을 삭제한다. 
     * 사용전에 setContext 의 선행이 필요하다.
     * 
     * @param targetAttendeeId 참석자 식별자
     */
    public int delete(long targetAttendeeId) {
        // Returns the number of rows the provider deleted; this is 0 when no attendee has that id.
        return mContext
                .getContentResolver()
                .delete(
                        ContentUris.withAppendedId(
                                getUriAsSyncAdapter(CompatibleCalendarContract.Attendees.CONTENT_URI),
                                targetAttendeeId), null, null);
    }

    /**
     * 참석자 정보를 수정한다. 
     * 
     * @param targetAttendeeId 참석자 식별자
     * @param values 업데이트할 값 
     */
    public int update(long targetAttendeeId, ContentValues values) {
        // The given values replace only the columns they contain. The result is the count of
        // updated rows.
        return mContext.getContentResolver().update(
                ContentUris.withAppendedId(
                        getUriAsSyncAdapter(CompatibleCalendarContract.Attendees.CONTENT_URI), targetAttendeeId),
                        values, null, null);
    }

    /**
     * Attendee를 Insert한다. 
     * 사용전에 setContext 의 선행이 필요하다.
     * 
     * @param values 추가하고자 하는 값 
     */
    public Uri insert(ContentValues values) {
        // The URI carries the account from setAccount when one is set; without one, only the
        // sync-adapter flag is added.
        return mContext.getContentResolver().insert(
                getUriAsSyncAdapter(CompatibleCalendarContract.Attendees.CONTENT_URI),
                values);
    }

    /**
     * Attendee를 Insert한다. 
     * 사용전에 setContext 의 선행이 필요하다.
     * 
     * @param values 추가하고자 하는 값 
     * @param accountName
     * @param accountType
     */
    public Uri insert(ContentValues values, String accountName, String accountType) {
        // Uses the given account name and type instead of the account stored in the helper.
        return mContext.getContentResolver().insert(
                getUriAsSyncAdapter(CompatibleCalendarContract.Attendees.CONTENT_URI, accountName, accountType),
                values);
    }

    private void trace(String propKey, Object value) {
        Log.d(TAG, propKey + " - " + value);
    }
}
