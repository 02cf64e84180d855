/*
 * Copies every event row of one calendar into a target calendar through the content resolver, then
 * deletes the source rows. move runs moveEvents on its own thread and reports back on the UI
 * thread. moveEvents copies each event, records its old and new ids, and calls copyRows once for
 * reminders and once for attendees before any deletion. The id map ties the steps together: it
 * remaps exception rows to their copied series and lists the rows to delete.
 */
package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.HashMap;

import net.daum.android.solcalendar.model.CalendarModel;
import net.daum.android.solcalendar.util.Logger;

/**
 * Moves a calendar's events into another calendar off the UI thread: each event is copied with its
 * reminders and attendees (your own rows now under the target's owner), then the originals are
 * deleted. When done the move screen closes with RESULT_OK; a failure closes it cancelled.
 */
class MoveCalendarTask {
    /**
     * The columns read per event. _ID is read only to map and delete the source row, ORGANIZER is
     * overwritten, and CALENDAR_ID is not read but set to the target.
     */
    private static final String[] EVENT_COLUMNS = { Events._ID, Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION,
            Events.STATUS, Events.SELF_ATTENDEE_STATUS, Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE, Events.DURATION,
            Events.ALL_DAY, Events.ACCESS_LEVEL, Events.AVAILABILITY, Events.HAS_ALARM, Events.RRULE, Events.RDATE,
            Events.EXRULE, Events.EXDATE, Events.ORIGINAL_ID, Events.ORIGINAL_INSTANCE_TIME, Events.ORIGINAL_ALL_DAY,
            Events.HAS_ATTENDEE_DATA, Events.GUESTS_CAN_MODIFY, Events.GUESTS_CAN_INVITE_OTHERS,
            Events.GUESTS_CAN_SEE_GUESTS, Events.ORGANIZER };
    private static final String[] REMINDER_COLUMNS = { Reminders.MINUTES, Reminders.METHOD };
    private static final String[] ATTENDEE_COLUMNS = { Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL,
            Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_TYPE };

    private final Activity activity;

    MoveCalendarTask(Activity activity) {
        this.activity = activity;
    }

    void move(final long fromCalendarId, final CalendarModel to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This stays RESULT_OK unless moveEvents throws a RuntimeException; other
                // throwables are not caught here.
                int result = Activity.RESULT_OK;
                try {
                    moveEvents(activity.getContentResolver(), fromCalendarId, to);
                } catch (RuntimeException e) {
                    Logger.error("moving the calendar failed", e);
                    result = Activity.RESULT_CANCELED;
                }
                final int resultCode = result;
                // setResult and finish run on the UI thread, and only after all provider work has
                // returned or thrown.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setResult(resultCode);
                        activity.finish();
                    }
                });
            }
        }, "MoveCalendarTask").start();
    }

    private static void moveEvents(ContentResolver resolver, long fromCalendarId, CalendarModel to) {
        // Series come before their exceptions, whose original_id then names the copied series.
        Cursor events = resolver.query(Events.CONTENT_URI, EVENT_COLUMNS, Events.CALENDAR_ID + "=?",
                new String[] { String.valueOf(fromCalendarId) }, Events.ORIGINAL_ID + " IS NOT NULL, " + Events._ID);
        // Maps each source event id, as text, to the id of its copy.
        HashMap<String, Long> copies = new HashMap<String, Long>();
        try {
            while (events.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(events, values);
                String id = values.getAsString(Events._ID);
                String organizer = values.getAsString(Events.ORGANIZER);
                // Dropping _ID lets the provider assign a new id to the copy.
                values.remove(Events._ID);
                values.put(Events.CALENDAR_ID, to.id);
                values.put(Events.ORGANIZER, to.ownerAccount);
                String originalId = values.getAsString(Events.ORIGINAL_ID);
                // An exception whose series is not in this calendar finds no entry, so its
                // ORIGINAL_ID becomes null.
                if (originalId != null) {
                    values.put(Events.ORIGINAL_ID, copies.get(originalId));
                }
                long copy = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));
                copies.put(id, copy);
                copyRows(resolver, Reminders.CONTENT_URI, REMINDER_COLUMNS, Reminders.EVENT_ID, id, copy, null, null);
                // Attendees pass the old organizer so that its own attendee row follows the new
                // owner; reminders pass null and skip that check.
                copyRows(resolver, Attendees.CONTENT_URI, ATTENDEE_COLUMNS, Attendees.EVENT_ID, id, copy, organizer, to.ownerAccount);
            }
        } finally {
            events.close();
        }
        // Deletion waits until every copy exists, so an exception during copying leaves every
        // source event in place.
        for (String id : copies.keySet()) {
            resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(id)), null, null);
        }
    }

    /** Copies an event's rows of one table to the copied event; an attendee row of the old organizer gets the new one. */
    private static void copyRows(ContentResolver resolver, Uri uri, String[] columns, String eventIdColumn, String eventId,
            long copy, String organizer, String newOrganizer) {
        Cursor rows = resolver.query(uri, columns, eventIdColumn + "=?", new String[] { eventId }, null);
        // A null cursor means nothing is copied from this table.
        if (rows == null) {
            return;
        }
        try {
            while (rows.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(rows, values);
                // Rows are moved onto the copy by rewriting only their event-id column; the other
                // columns are copied as read.
                values.put(eventIdColumn, copy);
                // For example, an attendee row whose e-mail equals the old organizer's gets
                // to.ownerAccount, while other attendees keep their e-mail.
                if (organizer != null && organizer.equals(values.getAsString(Attendees.ATTENDEE_EMAIL))) {
                    values.put(Attendees.ATTENDEE_EMAIL, newOrganizer);
                }
                resolver.insert(uri, values);
            }
        } finally {
            rows.close();
        }
    }
}
