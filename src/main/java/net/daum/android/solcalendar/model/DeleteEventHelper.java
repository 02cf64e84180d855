package net.daum.android.solcalendar.model;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.internal.AsyncQueryService;
import com.android.internal.provider.CompatibleCalendarContract.Events;

import java.util.ArrayList;

import net.daum.android.solcalendar.sync.SyncAdapter;
import net.daum.android.solcalendar.util.DebugUtils;

/**
 * Deletes an event, or part of a repeating one, as one provider batch and then asks for a sync.
 */
public class DeleteEventHelper {

  private static final String TAG = "DeleteEventHelper";

  private static final int DELETE_SELECTED = 0;
  private static final int DELETE_ALL_FOLLOWING = 1;
  private static final int DELETE_ALL = 2;

  private final Context mContext;
  private final AsyncQueryService mService;

  public DeleteEventHelper(Context context) {
    mContext = context;
    mService = new AsyncQueryService(context);
  }

  /**
   * Deletes the event row with all its instances, reminders and attendees.
   */
  public void delete(EventModel eventModel) {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ops.add(ContentProviderOperation.newDelete(eventUri(eventModel)).build());
    apply(ops, eventModel);
  }

  /**
   * which: 0 only the instance starting at instanceStart (a canceled exception row), 1 this and
   * the following instances (the series is cut before it, or deleted when it is the first), 2 all.
   */
  public void deleteRepeatingEvent(EventModel eventModel, long instanceStart, long instanceEnd, int which) {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    if (which == DELETE_SELECTED) {
      ContentValues values = new ContentValues();
      values.put("calendar_id", eventModel.calendarModel.id);
      values.put("title", eventModel.title);
      values.put("eventTimezone", eventModel.eventTimeZone);
      values.put("allDay", eventModel.allDay ? 1 : 0);
      values.put("dtstart", instanceStart);
      values.put("dtend", instanceEnd);
      values.put(Events.ORIGINAL_SYNC_ID, eventModel.syncId);
      values.put("original_id", eventModel.id);
      values.put("originalInstanceTime", instanceStart);
      values.put("originalAllDay", eventModel.allDay ? 1 : 0);
      values.put("eventStatus", 2); // canceled
      ops.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(values).build());
    } else if (which == DELETE_ALL_FOLLOWING && instanceStart != eventModel.dTstart) {
      new EventModelHelper(mContext, null).updatePastEvents(ops, eventModel, instanceStart);
    } else {
      ops.add(ContentProviderOperation.newDelete(eventUri(eventModel)).build());
    }
    apply(ops, eventModel);
  }

  private static Uri eventUri(EventModel eventModel) {
    return ContentUris.withAppendedId(Events.CONTENT_URI, eventModel.id);
  }

  private void apply(ArrayList<ContentProviderOperation> ops, EventModel eventModel) {
    DebugUtils.d(TAG, "deleting event ", eventModel.id, " ops=", ops.size());
    mService.startBatch(mService.getNextToken(), null, "com.android.calendar", ops, 0L);
    SyncAdapter.requestSyncByEventModel(mContext, eventModel);
  }
}
