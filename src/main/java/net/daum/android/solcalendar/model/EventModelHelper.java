/*
 * Loads one calendar event into an EventModel, together with its reminders, attendees and owning
 * calendar, through chained asynchronous content-provider queries. It also lists writable
 * calendars and writes an edited event back as one provider batch. startQuery fires the first
 * query, and AsyncEventModelHandler turns each cursor into model fields and starts the follow-up
 * queries. Each finished query clears one bit of mQueryTypeChecker, and the listener is called
 * once no bits remain. saveEvent turns a modified and an original EventModel into insert, update
 * and delete operations, chosen by recurrence and modification scope, and reminder and attendee
 * operations back-reference a newly inserted event row. Static helpers build RRULE strings from
 * repetition choices and maintain the parallel minute/label lists and rows of the reminder UI.
 */
package net.daum.android.solcalendar.model;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.internal.AsyncQueryService;
import com.android.internal.calendarcommon2.DateException;
import com.android.internal.calendarcommon2.EventRecurrence;
import com.android.internal.calendarcommon2.RecurrenceProcessor;
import com.android.internal.calendarcommon2.RecurrenceSet;
import com.android.internal.provider.CompatibleCalendarContract.Attendees;
import com.android.internal.provider.CompatibleCalendarContract.Calendars;
import com.android.internal.provider.CompatibleCalendarContract.Events;
import com.android.internal.provider.CompatibleCalendarContract.Reminders;

import java.util.ArrayList;
import java.util.LinkedList;

import net.daum.android.solcalendar.Event;
import net.daum.android.solcalendar.R;
import net.daum.android.solcalendar.common.ObserverManager;
import net.daum.android.solcalendar.sync.SyncAdapter;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.daum.android.solcalendar.view.RecurAbstractPickerView;
import net.daum.android.solcalendar.view.widget.ReminderHelper;

/**
 * Each instance owns one EventModel that its query callbacks fill in, so one helper serves one
 * load; the static members need no instance.
 */
public class EventModelHelper {

  private static final String TAG = "EventModelHelper";
  
  /**
   * Selection clauses for the calendars table: WritableVisible feeds the CALENDAR_LIST query,
   * Writable the list that also includes hidden calendars, and WithCalendarId picks one calendar
   * by row id.
   */
  private interface CalendarsWhere {
    String WithCalendarId = "_id=?";
    String WritableVisible_Old = Calendars.CALENDAR_ACCESS_LEVEL + ">=500 AND hidden=1";
    String WritableVisible = Calendars.CALENDAR_ACCESS_LEVEL + ">=500 AND "
        + Calendars.VISIBLE + "=1";
    String Writable = Calendars.CALENDAR_ACCESS_LEVEL + ">=500";
  }

  /**
   * The column order here fixes the CALENDARS_INDEX_* constants below;
   * buildSingleCalendarModelFromCalendarCursor reads by these positions, so inserting a column
   * means renumbering them.
   */
  private static final String[] CALENDARS_PROJECTION = new String[] {
      "_id",
      Calendars.CALENDAR_DISPLAY_NAME,
      "ownerAccount",
      Calendars.CALENDAR_COLOR,
      Calendars.CAN_ORGANIZER_RESPOND,
      Calendars.CALENDAR_ACCESS_LEVEL,
      Calendars.ACCOUNT_NAME,
      Calendars.ACCOUNT_TYPE
  };

  /**
   * Positions in CALENDARS_PROJECTION.
   */
  private static final int CALENDARS_INDEX_ID = 0;
  private static final int CALENDARS_INDEX_DISPLAY_NAME = 1;
  private static final int CALENDARS_INDEX_OWNER_ACCOUNT = 2;
  private static final int CALENDARS_INDEX_COLOR = 3;
  private static final int CALENDARS_INDEX_CAN_ORGANIZER_RESPOND = 4;
  private static final int CALENDARS_INDEX_ACCESS_LEVEL = 5;
  private static final int CALENDARS_INDEX_ACCOUNT_NAME = 6;
  private static final int CALENDARS_INDEX_ACCOUNT_TYPE = 7;

  private interface RemindersWhere {
    String WithEventId = "event_id=?";
  }

  /**
   * Positions 2 and 3 (minutes, method) are read by
   * buildRemindersIntoEventModelFromRemindersCursor with literal indexes rather than the
   * REMINDERS_INDEX_* constants.
   */
  private static final String[] REMINDERS_PROJECTION = new String[] {
      "_id",
      "event_id",
      "minutes",
      "method"
  };

  private static final int REMINDERS_INDEX_ID = 0;
  private static final int REMINDERS_INDEX_EVENT_ID = 1;
  private static final int REMINDERS_INDEX_MINUTES = 2;
  private static final int REMINDERS_INDEX_METHOD = 3;

  /**
   * Restricts attendee rows to one event and skips rows without an email, since saveEvent matches
   * and deletes attendees by email.
   */
  private interface AttendeesWhere {
    String AttendeeEmailNeeded = "event_id=? AND attendeeEmail IS NOT NULL";
  }

  /**
   * buildAttendeesIntoEventModelFromAttendeesCursor reads these by literal position: 0 id, 1 name,
   * 2 email, 3 relationship, 4 status.
   */
  private static final String[] ATTENDEES_PROJECTION = new String[] {
      "_id",
      "attendeeName",
      "attendeeEmail",
      "attendeeRelationship",
      "attendeeStatus"
  };

  /**
   * startQuery may overwrite entry 20 in place with the provider's event color column, so this
   * static array is shared, and the change persists, across all calls and all helper instances.
   */
  private static final String[] EVENT_PROJECTION = new String[] {
      "_id", // 0
      "title", // 1
      "description", // 2
      "eventLocation", // 3
      "allDay", // 4
      "hasAlarm", // 5
      "calendar_id", // 6
      "dtstart", // 7
      "dtend", // 8
      "duration", // 9
      "eventTimezone", // 10
      "rrule", // 11
      "_sync_id", //12
      Events.ACCESS_LEVEL, // 13
      "ownerAccount", // 14
      "hasAttendeeData", // 15
      Events.ORIGINAL_SYNC_ID, // 16
      "organizer", // 17
      "guestsCanModify", // 18
      "eventStatus", // 19
      "displayColor", // 20
      "rdate", // 21
      "exdate", // 22
      "exrule", // 23
      "original_id",  // 24
  };

  /**
   * Same as EVENT_PROJECTION without original_id; startQuery picks it below Ice Cream Sandwich,
   * which is why EVENT_INDEX_ORIGINAL_ID is read only on newer versions.
   */
  private static final String[] EVENT_PROJECTION_OLDER_VERSION = new String[] {
      "_id", // 0
      "title", // 1
      "description", // 2
      "eventLocation", // 3
      "allDay", // 4
      "hasAlarm", // 5
      "calendar_id", // 6
      "dtstart", // 7
      "dtend", // 8
      "duration", // 9
      "eventTimezone", // 10
      "rrule", // 11
      "_sync_id", //12
      Events.ACCESS_LEVEL, // 13
      "ownerAccount", // 14
      "hasAttendeeData", // 15
      Events.ORIGINAL_SYNC_ID, // 16
      "organizer", // 17
      "guestsCanModify", // 18
      "eventStatus", // 19
      "displayColor", // 20
      "rdate", // 21
      "exdate", // 22
      "exrule",  // 23
  };

  /**
   * Positions in both event projections; 24 exists only in EVENT_PROJECTION.
   */
  private static final int EVENT_INDEX_ID = 0;
  private static final int EVENT_INDEX_TITLE = 1;
  private static final int EVENT_INDEX_DESCRIPTION = 2;
  private static final int EVENT_INDEX_EVENT_LOCATION = 3;
  private static final int EVENT_INDEX_ALL_DAY = 4;
  private static final int EVENT_INDEX_HAS_ALARM = 5;
  private static final int EVENT_INDEX_CALENDAR_ID = 6;
  private static final int EVENT_INDEX_DTSTART = 7;
  private static final int EVENT_INDEX_DTEND = 8;
  private static final int EVENT_INDEX_DURATION = 9;
  private static final int EVENT_INDEX_TIMEZONE = 10;
  private static final int EVENT_INDEX_RRULE = 11;
  private static final int EVENT_INDEX_SYNC_ID = 12;
  private static final int EVENT_INDEX_ACCESS_LEVEL = 13;
  private static final int EVENT_INDEX_OWNER_ACCOUNT = 14;
  private static final int EVENT_INDEX_HAS_ATTENDEE_DATA = 15;
  private static final int EVENT_INDEX_ORIGINAL_SYNC_ID = 16;
  private static final int EVENT_INDEX_ORGANIZER = 17;
  private static final int EVENT_INDEX_GUESTS_CAN_MODIFY = 18;
  private static final int EVENT_INDEX_EVENT_STATUS = 19;
  private static final int EVENT_INDEX_DISPLAY_COLOR = 20;
  private static final int EVENT_INDEX_RDATE = 21;
  private static final int EVENT_INDEX_EXDATE = 22;
  private static final int EVENT_INDEX_EXRULE = 23;
  private static final int EVENT_INDEX_ORIGINAL_ID = 24;

  /**
   * Scope of an edit to a recurring event, passed as saveEvent's modification: one instance, this
   * and later instances, or the whole series.
   */
  public static final int EVENT_MODIFICATION_UNINITIALIZED = 0;
  public static final int EVENT_MODIFICATION_SELECTED = 1;
  public static final int EVENT_MODIFICATION_ALL_FOLLOWING = 2;
  public static final int EVENT_MODIFICATION_ALL = 3;

  /**
   * Marks a calendar model with no attendee row for its owner; saveEvent then inserts an organizer
   * row instead of updating one.
   */
  public static final int ATTENDEE_ID_NONE = -1;

  /** ObserverManager id of a saved new event row. */
  public static final int NOTIFY_EVENT_INSERTED = 2001;

  /**
   * Positions of the repetition choices passed to getRruleFromEventRecurrence; DOES_NOT_REPEAT and
   * CUSTOM yield no rule there.
   */
  public static final int REPETITION_INDEX_DOES_NOT_REPEAT = 0;
  public static final int REPETITION_INDEX_DAILY = 1;
  public static final int REPETITION_INDEX_EVERY_WEEKDAY = 2;
  public static final int REPETITION_INDEX_WEEKLY_ON_DAY = 3;
  public static final int REPETITION_INDEX_MONTHLY_ON_DAY_COUNT = 4;
  public static final int REPETITION_INDEX_MONTHLY_ON_DAY = 5;
  public static final int REPETITION_INDEX_YEARLY = 6;
  public static final int REPETITION_INDEX_CUSTOM = 7;


  /**
   * Bit flags that serve both as AsyncQueryHandler tokens and as bits of mQueryTypeChecker.
   * UNINITIALIZED is the sign bit and no completion clears it, so while it is set
   * onFinishQueryMode never fires.
   */
  public interface QueryType {
    int UNINITIALIZED = 0x80000000;
    int CALENDAR = 0x00000001;
    int EVENT = 0x00000002;
    int REMINDERS = 0x00000004;
    int ATTENDEES = 0x00000008;
    int CALENDAR_LIST = 0x00000010;
    int CALENDAR_LIST_CONTAINS_INVISIBLE = 0x00000020;
    int EVENT_INFO = 0x00000040;
    /**
     * ALL equals 0x0F, the four bits an EVENT load must clear before onFinishQueryMode fires.
     */
    int ALL = CALENDAR | EVENT | REMINDERS | ATTENDEES;
  }

  /**
   * Both callbacks are called from AsyncEventModelHandler.onQueryComplete, on the thread whose
   * Looper the handler was created on.
   */
  public interface EventModelListener {

    /**
     * Receives the shared mCurrnetEventModel after its event, reminders, attendees and calendar
     * queries have all finished.
     */
    void onFinishQueryMode(EventModel eventModel);

    void onFinishQueryCalendarList(ArrayList<CalendarModel> calendarModelList);
  }

  /**
   * The model every load writes into; it is created once, so later loads keep writing into the
   * same object and its lists.
   */
  private EventModel mCurrnetEventModel;

  /**
   * Runs saveEvent's batch of writes; its callbacks are in EventAsyncQueryService.
   */
  private AsyncQueryService mService;

  /**
   * Runs the read queries; results come back to AsyncEventModelHandler.onQueryComplete keyed by
   * their QueryType token.
   */
  private AsyncQueryHandler mEventModelHandler;

  private EventModelListener mEventModelListener;

  /**
   * Bit set of query types still pending; startQuery sets it and setEventModelIfDone clears one
   * bit per finished query.
   */
  private int mQueryTypeChecker = QueryType.UNINITIALIZED;

  private Context mContext;

  /**
   * Creates the write service, the read handler bound to the context's ContentResolver, and an
   * empty model; the context is kept for the color column lookup and for sync requests.
   */
  public EventModelHelper(Context context, EventModelListener eventModelListener) {

    super();

    mService = new EventAsyncQueryService(context);

    mEventModelHandler = new AsyncEventModelHandler(context.getContentResolver());

    mEventModelListener = eventModelListener;
    
    mContext = context;

    mCurrnetEventModel = new EventModel();
    
  }

  /**
   * Clears the finished query's bit and calls onFinishQueryMode when none remain. Example for an
   * EVENT load: 0x0F, then 0x0D after the event query, 0x09 after reminders, 0x01 after attendees
   * and 0x00 after the calendar, when the listener is called. The lock keeps each
   * read-modify-write of the bits whole.
   */
  private void setEventModelIfDone(int queryType) {
    synchronized (this) {
      mQueryTypeChecker &= ~queryType;
      if (mQueryTypeChecker == 0) {
        if (mEventModelListener != null) {
          mEventModelListener.onFinishQueryMode(mCurrnetEventModel);
        }
      }
    }
  }

  /**
   * Starts one load named by queryType; any other value starts nothing. Calendar lists report
   * through onFinishQueryCalendarList, while EVENT and EVENT_INFO set the pending bits and finish
   * through onFinishQueryMode once their follow-up queries complete.
   */
  public void startQuery(int queryType, Uri eventUri) {

    String[] projection = EVENT_PROJECTION;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      projection = EVENT_PROJECTION_OLDER_VERSION;
    }
    // The event color column name depends on the provider; when one is found it replaces entry 20
    // of the shared static array, so later calls see it too.
    String eventColorColumnName = Event.getEventColorColumnName(mContext.getContentResolver());
    if (eventColorColumnName != null) {
      projection[EVENT_INDEX_DISPLAY_COLOR] = eventColorColumnName;
    }

    try {
      if (queryType == QueryType.CALENDAR_LIST) {
        // Resetting to UNINITIALIZED keeps the sign bit set, so no stray completion can reach zero
        // and fire onFinishQueryMode during a list query.
        mQueryTypeChecker = QueryType.UNINITIALIZED;
        mEventModelHandler.startQuery(queryType, null, Calendars.CONTENT_URI, CALENDARS_PROJECTION,
            CalendarsWhere.WritableVisible, null, null);
      } else if (queryType == QueryType.CALENDAR_LIST_CONTAINS_INVISIBLE) {
        mQueryTypeChecker = QueryType.UNINITIALIZED;
        mEventModelHandler.startQuery(queryType, null, Calendars.CONTENT_URI, CALENDARS_PROJECTION,
            CalendarsWhere.Writable, null, null);
      } else if (queryType == QueryType.EVENT) {
        // An EVENT load must finish the event, reminders, attendees and calendar queries; only the
        // first row under eventUri is read.
        mQueryTypeChecker = QueryType.ALL;
        mEventModelHandler.startQuery(queryType, null, eventUri, projection, null, null, null);
      } else if (queryType == QueryType.EVENT_INFO) {
        // EVENT_INFO waits for its own bit instead of EVENT, so the final
        // setEventModelIfDone(token) clears the right bit: 0x40 | 0x08 | 0x04 | 0x01 = 0x4D.
        mQueryTypeChecker = QueryType.EVENT_INFO | QueryType.ATTENDEES | QueryType.REMINDERS | QueryType.CALENDAR;
        mEventModelHandler.startQuery(queryType, null, eventUri, projection, null, null, null);
      }
    } catch (Throwable throwable) {
      // Errors while starting a query are only logged, and the listener is then not called for
      // this load.
      DebugUtils.e(TAG, throwable);
    }

    return;
  }

  /**
   * Maps an EventModel onto Events columns. dtend, rdate and duration are rewritten by whether the
   * event has an RRULE, an RDATE or neither, so only one of dtend and duration carries a value.
   * Description and location are stored trimmed, and null stays null.
   */
  private ContentValues buildContentValuesFromEventModel(EventModel eventModel) {

    ContentValues values = new ContentValues();
    boolean allDay = eventModel.allDay;
    values.put("calendar_id", eventModel.calendarModel.id);
    values.put("title", eventModel.title);
    values.put("eventLocation", eventModel.eventLocation);
    values.put("description", eventModel.description);
    values.put("dtstart", eventModel.dTstart);
    values.put("dtend", eventModel.dTend);
    values.put("eventTimezone", eventModel.eventTimeZone);
    values.put("allDay", allDay ? 1 : 0);

    String rRule = eventModel.rRule;
    String rDate = eventModel.rDate;
    if (!TextUtils.isEmpty(rRule)) {
      addRecurrenceRule(values, eventModel);
    } else if (!TextUtils.isEmpty(rDate)) {
      values.put("rdate", rDate);
      values.put("duration", "P1D");
      values.put("dtend", (String)null);
    } else {
      values.put("rdate", (String)null);
      values.put("duration", (String)null);
      values.put("dtend", eventModel.dTend);
    }

    // Replaces the untrimmed values put above.
    if (eventModel.description != null) {
      values.put("description", eventModel.description.trim());
    } else {
      values.put("description", (String)null);
    }
    if (eventModel.eventLocation != null) {
      values.put("eventLocation", eventModel.eventLocation.trim());
    } else {
      values.put("eventLocation", (String)null);      
    }

    values.put("hasAttendeeData", eventModel.hasAttendeeData ? 1 : 0);

    int accessLevel = eventModel.accessLevel;
    // The model keeps the provider's access level shifted down by one.
    if (accessLevel > 0) {
      // Example: model level 2 is stored as 3, and 0 stays 0, undoing the decrement in
      // buildSingleEventModelFromEventCursor.
      accessLevel++;
    }
    values.put(Events.ACCESS_LEVEL, accessLevel);
    values.put("eventStatus", eventModel.status);

    values.put("exdate", eventModel.exDate);
    values.put("exrule", eventModel.exRule);

    return values;
  }

  /**
   * Writes the RRULE together with a duration derived from the model's start and end, since a
   * repeating row stores a duration instead of dtend. All-day spans round up to whole days: 36
   * hours gives (36h + 24h - 1ms) / 24h = 2, so "P2D". Timed spans become seconds: 90 minutes
   * gives "P5400S".
   */
  void addRecurrenceRule(ContentValues values, EventModel eventModel) {

    String rrule = eventModel.rRule;
    values.put("rrule", rrule);
    long end = eventModel.dTend;
    long start = eventModel.dTstart;
    String originalDuration = eventModel.duration;
    String duration = originalDuration;
    boolean isAllday = eventModel.allDay;
    if (end > start) {
      if (isAllday) {
        long days = (end - start + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
        duration = "P" + days + "D";
      } else {
        long seconds = (end - start) / 1000;
        duration = "P" + seconds + "S";
      }
    } else if (end == start && !isAllday) {
      duration = null; // No duration for zero-length non-all-day
    } else if (TextUtils.isEmpty(duration)) {
      if (isAllday) {
        duration = "P1D"; // For 0-length allday events
      } else {
        duration = "P3600S"; // For 0-length non-allday events
      }
    }
    // One of duration and dtend is stored; rdate is cleared because the RRULE now defines the
    // instances.
    if (!TextUtils.isEmpty(duration)) {
      values.put("duration", duration);
      values.put("dtend", (Long)null);
    } else {
      values.put("duration", (String)null);
      values.put("dtend", end);
    }
    values.put("rdate", (String)null);
  }  


  /**
   * Builds the provider operations that save the event, its reminders and
   * attendees, and runs them as one batch.
   */
  public void saveEvent(EventModel modifiedEventModel, EventModel originalEventModel,
      long selectedEventModelStartMills, boolean isNewEvent, int modification) {

    DebugUtils.d(TAG, "saving event...");
    DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "selected start=" + DateFormat.format("yyyy-MM-dd hh:mm", selectedEventModelStartMills));      

    // Set when the edit moves the event to another calendar; this alone is enough to reach the
    // reminder-saving step below.
    boolean calendarChanged = false;

    if (originalEventModel != null) {
      if (originalEventModel.calendarModel.id != modifiedEventModel.calendarModel.id) {
        calendarChanged = true;
      }
    }

    // Becomes true when reminder rows must be rewritten: in every branch that inserts an event
    // row, and when the reminder minutes differ.
    boolean forceSaveReminders = false;

    long eventId = modifiedEventModel.id;
    // Batch position of an inserted event row, or -1 when the batch only updates or deletes; later
    // operations back-reference this position to get the new row's id.
    int eventIdIndex = -1;

    // Row Uri of the event being edited, used by the update and delete branches.
    Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, modifiedEventModel.id);

    ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

    ContentProviderOperation.Builder operationBuilder;
    // all day events, and start/end date, time are included in dTstart and dTend
    ContentValues eventValues = buildContentValuesFromEventModel(modifiedEventModel);
    ArrayList<ReminderModel> reminders = modifiedEventModel.reminders;
    // hasAlarm is 1 exactly when the edited model has at least one reminder.
    eventValues.put("hasAlarm", reminders.size() > 0 ? 1 : 0);

    // A new event is inserted with hasAttendeeData and eventStatus set to 1, replacing the model's
    // values.
    if (isNewEvent) {
      eventValues.put("hasAttendeeData", 1);
      eventValues.put("eventStatus", 1);

      // Recorded before the add, so it is the index the insert receives.
      eventIdIndex = operationList.size();

      operationBuilder = ContentProviderOperation.newInsert(Events.CONTENT_URI);
      operationBuilder.withValues(eventValues);
      operationList.add(operationBuilder.build());

      forceSaveReminders = true;

    } else {

      // Neither version repeats: a plain update, with unchanged time fields dropped by
      // checkTimeDependentFields.
      if (TextUtils.isEmpty(modifiedEventModel.rRule) && TextUtils.isEmpty(originalEventModel.rRule)) {

        this.checkTimeDependentFields(originalEventModel, modifiedEventModel, eventValues, modification);

        operationBuilder = ContentProviderOperation.newUpdate(uri).withValues(eventValues);
        operationList.add(operationBuilder.build());

      } else if (TextUtils.isEmpty(originalEventModel.rRule)) {

        // A one-off event that now repeats is updated in place, and all of its time fields are
        // rewritten.
        operationBuilder = ContentProviderOperation.newUpdate(uri).withValues(eventValues);
        operationList.add(operationBuilder.build());      

      } else if (modification == EVENT_MODIFICATION_SELECTED) {

        // Editing one instance inserts an exception row tied to the series by the original sync
        // id, the instance's original start and the original all-day flag; the series row itself
        // is not changed.
        long originalStart = modifiedEventModel.originalStart;
        eventValues.put(Events.ORIGINAL_SYNC_ID, originalEventModel.syncId);
        eventValues.put("originalInstanceTime", originalStart);
        boolean allDay = originalEventModel.allDay;
        eventValues.put("originalAllDay", allDay ? 1 : 0);
        eventValues.put("eventStatus", originalEventModel.status);

        eventIdIndex = operationList.size();

        operationBuilder = ContentProviderOperation.newInsert(Events.CONTENT_URI)
            .withValues(eventValues);
        operationList.add(operationBuilder.build());  

        forceSaveReminders = true;

      } else if (modification == EVENT_MODIFICATION_ALL_FOLLOWING) {

        // The edit turns the following instances into a single event. A first instance deletes the
        // whole series. A later one shortens the series to end before the selected instance. Either way a
        // new event is inserted.
        if (TextUtils.isEmpty(modifiedEventModel.rRule)) {
          if (this.isFirstEventInSeries(modifiedEventModel, originalEventModel)) {
            operationBuilder = ContentProviderOperation.newDelete(uri);
            operationList.add(operationBuilder.build());
          } else {
            // updatePastEvents appends an update that ends the series before the selected start;
            // its returned rule is not used because the new event does not repeat.
            updatePastEvents(operationList, originalEventModel, selectedEventModelStartMills);
          }
          eventIdIndex = operationList.size();

          // The inserted event keeps the series' status rather than the model's.
          eventValues.put("eventStatus", originalEventModel.status);

          ContentProviderOperation.Builder tops = ContentProviderOperation.newInsert(Events.CONTENT_URI)
              .withValues(eventValues);
          operationList.add(tops.build());

          forceSaveReminders = true;

        } else if (this.isFirstEventInSeries(modifiedEventModel, originalEventModel)) {
          // Modifying/deleting the first event in a series is the same as
          // modifying all events in the series.
          this.checkTimeDependentFields(originalEventModel, modifiedEventModel,
              eventValues, modification);
          operationBuilder = ContentProviderOperation.newUpdate(uri).withValues(eventValues);
          operationList.add(operationBuilder.build());

        } else {
          // A later instance with a repeating edit: the original series is cut before the selected
          // start, and a new repeating event is inserted from here.
          String newRrule = this.updatePastEvents(operationList, originalEventModel, selectedEventModelStartMills);

          // modifiedEventModel.rRule is non-empty on this path, so the equals call has a receiver.
          // For COUNT rules newRrule carries the remaining count, so the two halves together keep
          // the original number of instances.
          if (modifiedEventModel.rRule.equals(originalEventModel.rRule)) {
            // Recurrence rule was not changed by the user, so set the
            // new recurrence rule to be the truncated recurrence rule of
            // the original event.
            eventValues.put("rrule", newRrule);
          }
          eventIdIndex = operationList.size();

          eventValues.put("eventStatus", originalEventModel.status);

          operationBuilder = ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(eventValues);
          operationList.add(operationBuilder.build());

          forceSaveReminders = true;
        }
      } else if (modification == EVENT_MODIFICATION_ALL) {

        if (TextUtils.isEmpty(modifiedEventModel.rRule)) {
          // The repeating event no longer repeats
          // => delete the original and create a new one.
          operationBuilder = ContentProviderOperation.newDelete(uri);
          operationList.add(operationBuilder.build());

          // The delete sits before the insert in the batch, so the new row's index is the current
          // size.
          eventIdIndex = operationList.size();

          operationBuilder = ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(eventValues);
          operationList.add(operationBuilder.build());

          forceSaveReminders = true;        

        } else {
          // A whole-series edit of a still-repeating event is updated in place;
          // checkTimeDependentFields shifts dtstart so the series keeps its first date.
          checkTimeDependentFields(originalEventModel, modifiedEventModel,
              eventValues, modification);

          operationBuilder = ContentProviderOperation.newUpdate(uri).withValues(eventValues);
          operationList.add(operationBuilder.build());
        }
      }
    }

    // True whenever an event row was inserted, including exception rows and split series, not only
    // when isNewEvent is set; reminders and attendees then reference the inserted row.
    boolean newEvent = false;
    if (eventIdIndex != -1) {
      newEvent = true;
    }

    boolean hasAttendeeData = modifiedEventModel.hasAttendeeData;
    ArrayList<AttendeeModel> attendees = modifiedEventModel.attendees;
    eventValues.put("hasAttendeeData", attendees.size() > 0 ? 1 : 0);
    eventValues.put("eventStatus", 1);    

    // With no original, an empty list stands in for it in the comparison below.
    ArrayList<ReminderModel> originalReminders;
    if (originalEventModel != null) {
      originalReminders = originalEventModel.reminders;      
    } else {
      originalReminders = new ArrayList<ReminderModel>();
    }
    if (reminders != null && originalReminders == null) {
      forceSaveReminders = true;
    } else if (reminders == null && originalReminders != null) {
      forceSaveReminders = true;
    } else if (reminders != null && originalReminders != null) {
      // With equal sizes, the lists count as equal when each edited minute value occurs among the
      // original ones. Example: edited [10, 30] against original [10, 60] finds 30 missing and
      // forces a save.
      if (reminders.size() == originalReminders.size()) {
        ArrayList<Integer> reminderMinList = new ArrayList<Integer>();
        ArrayList<Integer> orgReminderMinList = new ArrayList<Integer>();
        for (int i = 0; i < reminders.size(); i++) {
          reminderMinList.add(reminders.get(i).minutes);
        }
        for (int i = 0; i < originalReminders.size(); i++) {
          orgReminderMinList.add(originalReminders.get(i).minutes);
        }
        for (int i = 0; i < reminderMinList.size(); i++) {
          Integer minutes = reminderMinList.get(i);
          if (orgReminderMinList.contains(minutes) == false) {
            forceSaveReminders = true;
            break;
          }
        }
      } else {
        forceSaveReminders = true;
      }      
    }

    // Reminders are rewritten as a delete-all followed by inserts; an inserted row is referenced
    // by back reference, and an existing row by eventId.
    if (forceSaveReminders || calendarChanged) {
      if (newEvent) {
        this.saveRemindersWithBackRef(operationList, eventIdIndex, reminders, originalReminders, forceSaveReminders);
      } else {
        this.saveReminders(operationList, eventId, reminders, originalReminders, forceSaveReminders);
      }
    }

    ContentValues attendeeValues = new ContentValues();
    // The owner has no attendee row yet: when the edited list holds attendees, the owner is added
    // as the required organizer with the model's own response status.
    if (hasAttendeeData && modifiedEventModel.calendarModel.ownerAttendeeId == ATTENDEE_ID_NONE) {
      // This event has no ATTENDEES data, but now we have an
      // organizer. Add
      // the organizer since it didn't exist before.
      String ownerEmail = modifiedEventModel.calendarModel.ownerAccount;
      if (attendees.size() != 0) {
        attendeeValues.clear();
        attendeeValues.put("attendeeEmail", ownerEmail);
        // organizer
        attendeeValues.put("attendeeRelationship", 2);
        // required
        attendeeValues.put("attendeeType", 1);
        attendeeValues.put("attendeeStatus", modifiedEventModel.selfAttendeeStatus);

        if (newEvent) {
          operationBuilder = ContentProviderOperation.newInsert(Attendees.CONTENT_URI).withValues(attendeeValues);
          // event_id is filled from the id that the event insert at eventIdIndex produces.
          operationBuilder.withValueBackReference("event_id", eventIdIndex);
        } else {
          attendeeValues.put("event_id", modifiedEventModel.id);
          operationBuilder = ContentProviderOperation.newInsert(Attendees.CONTENT_URI).withValues(attendeeValues);
        }
        operationList.add(operationBuilder.build());
      }        
    } else if (hasAttendeeData
        && (modifiedEventModel.selfAttendeeStatus != originalEventModel.selfAttendeeStatus)
        && modifiedEventModel.calendarModel.ownerAttendeeId != ATTENDEE_ID_NONE)
    {
      // The owner row exists and the owner's response changed, so only that row's status is
      // updated.
      uri = ContentUris.withAppendedId(Attendees.CONTENT_URI,
          modifiedEventModel.calendarModel.ownerAttendeeId);
      // eventValues is reused for the attendee update, after the event operations were built
      // above.
      eventValues.clear();
      eventValues.put("attendeeStatus", modifiedEventModel.selfAttendeeStatus);
      eventValues.put("event_id", modifiedEventModel.id);
      operationBuilder = ContentProviderOperation.newUpdate(uri).withValues(eventValues);
      operationList.add(operationBuilder.build());
    }

    if (hasAttendeeData) {
      // Original attendees missing from the edited list are deleted (toRemove);
      // the ones found are dropped from the edited list, and what is left is inserted.
      String newAttendees = modifiedEventModel.getAttendeesString();
      String oldAttendees = "";
      if (originalEventModel != null) {
        oldAttendees = originalEventModel.getAttendeesString();
      }
      if (isNewEvent || !TextUtils.equals(oldAttendees, newAttendees)) {
        // newList is the same list object as modifiedEventModel.attendees, so removing matches
        // below also removes them from the edited model.
        ArrayList<AttendeeModel> newList = attendees;
        LinkedList<AttendeeModel> toRemove = new LinkedList<AttendeeModel>();
        if (!isNewEvent) {
          toRemove.clear();
          ArrayList<AttendeeModel> originalAttendees = originalEventModel.attendees;
          String ownerAccount = modifiedEventModel.calendarModel.ownerAccount;
          for (AttendeeModel attendeeModel : originalAttendees) {
            // Matching is by email, ignoring case.
            AttendeeModel foundAM = containsAttendee(newList, attendeeModel);
            if (foundAM != null) {
              newList.remove(foundAM);
            } else {
              toRemove.add(new AttendeeModel(attendeeModel));
            }
          }

          if ((toRemove.size() > 0)) {
            operationBuilder = ContentProviderOperation
                .newDelete(Attendees.CONTENT_URI);
            // Example with two removed attendees: the where clause is "event_id=? AND
            // attendeeEmail IN (?,?)" with args [eventId, first email, second email]; eventId is
            // the edited row's id.
            StringBuilder deleteWhere = new StringBuilder("event_id=? AND attendeeEmail IN (");
            String[] args = new String[toRemove.size() + 1];
            args[0] = Long.toString(eventId);
            int i = 1;
            for (AttendeeModel attendeeModel : toRemove) {
              if (i > 1) {
                deleteWhere.append(",");
              }
              deleteWhere.append("?");
              args[i++] = attendeeModel.email;
            }
            deleteWhere.append(")");
            operationBuilder.withSelection(deleteWhere.toString(), args);
            operationList.add(operationBuilder.build());
          }
        }

        // Whatever was not matched is new and is inserted as a required attendee with no response
        // yet; for a new event this is the whole list.
        if (newList.size() > 0) {
          for (AttendeeModel attendeeModel : newList) {
            attendeeValues.clear();
            attendeeValues.put("attendeeName", attendeeModel.name);
            attendeeValues.put("attendeeEmail", attendeeModel.email);
            // attendee
            attendeeValues.put("attendeeRelationship", 1);
            // required
            attendeeValues.put("attendeeType", 1);
            // no response yet
            attendeeValues.put("attendeeStatus", 0);
            if (newEvent) {
              operationBuilder = ContentProviderOperation.newInsert(Attendees.CONTENT_URI)
                  .withValues(attendeeValues);
              operationBuilder.withValueBackReference("event_id",
                  eventIdIndex);
            } else {
              attendeeValues.put("event_id", eventId);
              operationBuilder = ContentProviderOperation.newInsert(Attendees.CONTENT_URI)
                  .withValues(attendeeValues);
            }
            operationList.add(operationBuilder.build());
          }
        }
      }
    }

    // All operations go to the calendar provider authority as one batch, with a null cookie and no
    // delay.
    mService.startBatch(mService.getNextToken(), null,
        "com.android.calendar", operationList, 0L);

    // The sync request is made right after the batch is queued, without waiting for it to finish.
    SyncAdapter.requestSyncByEventModel(mContext, modifiedEventModel);
  }

  /**
   * Returns the first list entry whose email equals the attendee's, ignoring case, or null for a
   * null list or no match.
   */
  private AttendeeModel containsAttendee(ArrayList<AttendeeModel> list, AttendeeModel attendee) {
    if (list != null) {
      for (AttendeeModel attendeeModel : list) {
        if (attendeeModel.email.equalsIgnoreCase(attendee.email)) {
          return attendeeModel;
        }
      }
    }
    return null;
  }


  /**
   * Fills in the date/time fields based on the new values in
   * modifiedEvent
   *
   * @param originalEventModel The original event before the edit.
   * @param modifiedEventModel The modified event that needs to be written to the DB.
   * @param val The ContentValues used to update the database.
   */
  void checkTimeDependentFields(EventModel originalEventModel,
      EventModel modifiedEventModel, ContentValues val,
      int modifyWhich) {

    // The old begin and end come from the modified model's originalStart and originalEnd, the
    // instance that was opened, while the other old values come from originalEventModel.
    long oldBegin = modifiedEventModel.originalStart;
    long oldEnd = modifiedEventModel.originalEnd;
    boolean oldAllDay = originalEventModel.allDay;
    String oldRrule = originalEventModel.rRule;
    String oldTimezone = originalEventModel.eventTimeZone;

    long begin = modifiedEventModel.dTstart;
    long end = modifiedEventModel.dTend;
    boolean allDay = modifiedEventModel.allDay;
    String rrule = modifiedEventModel.rRule;
    String timezone = modifiedEventModel.eventTimeZone;

    // If none of the time-related fields were changed then simply return.
    if (oldBegin == begin && oldEnd == end && oldAllDay == allDay &&
        TextUtils.equals(oldRrule, rrule) &&
        TextUtils.equals(oldTimezone, timezone)) {
      // Remove the time fields so no modifications are made to them.
      val.remove("dtstart");
      val.remove("dtend");
      val.remove("duration");
      val.remove("allDay");
      val.remove("rrule");
      val.remove("eventTimezone");
      return;
    }

    if (!TextUtils.isEmpty(oldRrule) && !TextUtils.isEmpty(rrule) && modifyWhich == EVENT_MODIFICATION_ALL) {
      // If we are modifying all events then we need to set DTSTART
      // to the start time of the first event in the series, not the
      // current date and time. If the start time of the event was
      // changed (from, say, 3pm to 4pm), then we want to add the
      // time difference to the start time of the first event in the
      // series (the DTSTART value). If we are modifying one single
      // event or all following events, then we do not adjust the
      // DTSTART value, we just use whatever the modified event's
      // start time is.
      long oldStartMillis = originalEventModel.dTstart;
      // Example: the series starts Monday 15:00 and the opened instance moved from Wednesday 15:00
      // to 16:00; the offset is one hour, so dtstart becomes Monday 16:00.
      if (oldBegin != begin) {
        long offset = begin - oldBegin;
        oldStartMillis += offset;
      }
      // All-day rows are truncated to midnight UTC.
      if (allDay) {
        // Reset oldStartMillis to the start of the day.
        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(oldStartMillis);
        time.hour = 0;
        time.minute = 0;
        time.second = 0;
        oldStartMillis = time.toMillis(false /* use isDst */);
      }
      // Only this case rewrites dtstart; in every other changed case the values from
      // buildContentValuesFromEventModel stay as they are.
      val.put("dtstart", oldStartMillis);
    }
  }

  /**
   * Appends one CalendarModel per cursor row, rewinding first so the whole cursor is read from any
   * position; returns false only for a null list or cursor.
   */
  private static boolean buildCalendarModelListFromCursor(ArrayList<CalendarModel> list,
      Cursor cursor) {

    boolean result = true;
    if (list == null || cursor == null) {
      Log.d(TAG, "Either model or cursor is not given");
      result = false;
    } else {

      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {

        CalendarModel calendarModel = new CalendarModel();
        EventModelHelper.buildSingleCalendarModelFromCalendarCursor(calendarModel, cursor);
        list.add(calendarModel);
      }
    }

    return result;
  }

  /*
   * helper function to build calendar model
   */
  private static boolean buildSingleCalendarModelFromCalendarCursor(CalendarModel calendarModel,
      Cursor cursor) {

    // Reads the row the cursor is on without moving it, by CALENDARS_PROJECTION positions; the
    // provider color goes through PreferenceUtils.getUserDefinedCalendarColor together with the
    // calendar id.
    boolean result = true;
    if (calendarModel == null || cursor == null) {
      Log.d(TAG, "Either model or cursor is not given");
      result = false;
    } else {
      calendarModel.id = cursor.getInt(CALENDARS_INDEX_ID);
      calendarModel.accountName = cursor.getString(CALENDARS_INDEX_ACCOUNT_NAME);
      calendarModel.accountType = cursor.getString(CALENDARS_INDEX_ACCOUNT_TYPE);
      calendarModel.canOrganizerRespond = cursor.getInt(CALENDARS_INDEX_CAN_ORGANIZER_RESPOND) != 0;
      calendarModel.ownerAccount = cursor.getString(CALENDARS_INDEX_OWNER_ACCOUNT);
      calendarModel.calendarAccessLevel = cursor.getInt(CALENDARS_INDEX_ACCESS_LEVEL);
      calendarModel.calendarColor = PreferenceUtils.getUserDefinedCalendarColor(calendarModel.id, cursor.getInt(CALENDARS_INDEX_COLOR));
      calendarModel.calendarDisplayName = cursor.getString(CALENDARS_INDEX_DISPLAY_NAME);
    }

    return result;
  };
  
  /*
   * helper function to build calendar model
   */
  private static boolean buildSingleCalendarModelFromCalendarCursor(EventModel eventModel,
      Cursor cursor, boolean needsMoveToNext) {

    // Fills eventModel.calendarModel; with needsMoveToNext it reads the first row and returns
    // false when the cursor is empty. isOrganizer is then recomputed from the calendar's owner
    // account: true when either the organizer or the owner is empty, otherwise a case-insensitive
    // match.
    boolean result = false;
    if (eventModel == null || cursor == null) {
      Log.d(TAG, "Either model or cursor is not given");
    } else {
      boolean readyToTranslate = true;
      if (needsMoveToNext) {
        cursor.moveToPosition(-1);
        readyToTranslate = cursor.moveToNext();
      }
      if (readyToTranslate) {
        CalendarModel calendarModel = eventModel.calendarModel;
        EventModelHelper.buildSingleCalendarModelFromCalendarCursor(calendarModel, cursor);
        
        if (TextUtils.isEmpty(eventModel.organizer) || TextUtils.isEmpty(eventModel.calendarModel.ownerAccount)) {
          eventModel.isOrganizer = true;
        } else {
          eventModel.isOrganizer = eventModel.calendarModel.ownerAccount.equalsIgnoreCase(eventModel.organizer);
        }
        result = true;
      }
    }

    return result;
  }

  /**
   * Appends each attendee row to eventModel.attendees. An organizer row (relationship 2) sets
   * organizer, isOrganizer and the calendar display name. The row whose email matches the owner
   * account sets selfAttendeeStatus and ownerAttendeeId, which saveEvent uses to update rather
   * than insert the owner row.
   */
  private static boolean buildAttendeesIntoEventModelFromAttendeesCursor(EventModel eventModel, Cursor cursor) {

    boolean result = true;
    if (eventModel == null || cursor == null) {
      Log.d(TAG, "Either model or cursor is not given");
      result = false;
    } else {
      // Read the attendees out of the cursor and into the EventModel
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        String name = cursor.getString(1);
        String email = cursor.getString(2);
        int status = cursor.getInt(4);
        int relationship = cursor.getInt(3);
        // organizer
        if (relationship == 2) {
          if (email != null) {
            eventModel.organizer = email;
            eventModel.isOrganizer = eventModel.calendarModel.ownerAccount.equalsIgnoreCase(email);    
          }
          // A nameless organizer shows its email as the display name.
          if (TextUtils.isEmpty(name)) {
            eventModel.calendarModel.calendarDisplayName = eventModel.organizer;
          } else {
            eventModel.calendarModel.calendarDisplayName = name;
          }
        }
        if (email != null && eventModel.calendarModel.ownerAccount != null && eventModel.calendarModel.ownerAccount.equalsIgnoreCase(email)) {
          eventModel.selfAttendeeStatus = status;
          eventModel.calendarModel.ownerAttendeeId = cursor.getInt(0);
        }
        AttendeeModel attendeeModel = new AttendeeModel(name, email);
        attendeeModel.status = status;
        eventModel.attendees.add(attendeeModel);
      }
    }

    return result;
  }

  /**
   * Appends a ReminderModel per row; with the query's "minutes ASC" order the list comes out
   * shortest first.
   */
  private static boolean buildRemindersIntoEventModelFromRemindersCursor(
      EventModel eventModel, Cursor cursor) {

    boolean result = true;
    if (eventModel == null || cursor == null) {
      Log.d(TAG, "Either model or cursor is not given");
      result = false;
    } else {
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        int minutes = cursor.getInt(2);
        int method = cursor.getInt(3);
        ReminderModel reminderModel = new ReminderModel(minutes, method);
        eventModel.reminders.add(reminderModel);
      }
    }

    return result;
  }

  /*
   * helper function to build event model
   */
  private static boolean buildSingleEventModelFromEventCursor(EventModel eventModel, Cursor cursor) {

    // Fills eventModel from the first row only. Repeating events read duration and leave dTend as
    // it was, while one-off events read dtend instead. An empty time zone keeps the model's
    // existing value.
    boolean result = false;
    if (eventModel == null || cursor == null) {
      Log.d(TAG, "Either model or cursor is not given");
    } else {
      cursor.moveToPosition(-1);
      if (cursor.moveToNext()) {
        eventModel.id = cursor.getInt(EVENT_INDEX_ID);
        eventModel.title = cursor.getString(EVENT_INDEX_TITLE);
        eventModel.description = cursor.getString(EVENT_INDEX_DESCRIPTION);
        eventModel.eventLocation = cursor.getString(EVENT_INDEX_EVENT_LOCATION);
        eventModel.allDay = cursor.getInt(EVENT_INDEX_ALL_DAY) != 0;
        eventModel.hasAlarm = cursor.getInt(EVENT_INDEX_HAS_ALARM) != 0;
        eventModel.calendarModel.id = cursor.getInt(EVENT_INDEX_CALENDAR_ID);
        eventModel.dTstart = cursor.getLong(EVENT_INDEX_DTSTART);

        // user defined color for the calendar
        eventModel.displayColor = PreferenceUtils.getUserDefinedCalendarColor(eventModel.calendarModel.id, cursor.getInt(EVENT_INDEX_DISPLAY_COLOR));

        String tz = cursor.getString(EVENT_INDEX_TIMEZONE);
        if (!TextUtils.isEmpty(tz)) {
          eventModel.eventTimeZone = tz;
        }

        eventModel.syncId = cursor.getString(EVENT_INDEX_SYNC_ID);

        eventModel.calendarModel.ownerAccount = cursor.getString(EVENT_INDEX_OWNER_ACCOUNT);
        eventModel.hasAttendeeData = cursor.getInt(EVENT_INDEX_HAS_ATTENDEE_DATA) != 0;
        eventModel.originalSyncId = cursor.getString(EVENT_INDEX_ORIGINAL_SYNC_ID);

        // Index 24 exists only in EVENT_PROJECTION, which startQuery picks on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          eventModel.originalId = cursor.getLong(EVENT_INDEX_ORIGINAL_ID);          
        }

        eventModel.organizer = cursor.getString(EVENT_INDEX_ORGANIZER);
        // isOrganizer can only be depends on organizer, not number of attendees in the list
        if (TextUtils.isEmpty(eventModel.organizer) || TextUtils.isEmpty(eventModel.calendarModel.ownerAccount)) {
          eventModel.isOrganizer = true;
        } else {
          eventModel.isOrganizer = eventModel.calendarModel.ownerAccount.equalsIgnoreCase(eventModel.organizer);       
        }
        eventModel.guestsCanModify = cursor.getInt(EVENT_INDEX_GUESTS_CAN_MODIFY) != 0;
        // Example: a stored 3 becomes 2, and 0 stays 0; buildContentValuesFromEventModel adds the
        // one back.
        int accessLevel = cursor.getInt(EVENT_INDEX_ACCESS_LEVEL);
        // The model keeps the provider's access level shifted down by one.
        if (accessLevel > 0) {
          accessLevel--;
        }
        eventModel.accessLevel = accessLevel;
        eventModel.status = cursor.getInt(EVENT_INDEX_EVENT_STATUS);
        eventModel.rRule = cursor.getString(EVENT_INDEX_RRULE);

        if (!TextUtils.isEmpty(eventModel.rRule)) {
          eventModel.duration = cursor.getString(EVENT_INDEX_DURATION);
        } else {
          eventModel.dTend = cursor.getLong(EVENT_INDEX_DTEND);
        }

        eventModel.rDate = cursor.getString(EVENT_INDEX_RDATE);
        eventModel.exDate = cursor.getString(EVENT_INDEX_EXDATE);
        eventModel.exRule = cursor.getString(EVENT_INDEX_EXRULE);
        result = true;
      }
    }

    return result;
  }

  /**
   * Returns an RRULE string for a repetition choice, or null for DOES_NOT_REPEAT and CUSTOM. time
   * supplies the start's weekday and day of month, and weekStart is converted with calendarDay2Day
   * into the rule's WKST, which is set for every repeating choice.
   */
  public static String getRruleFromEventRecurrence(int repetitionIndex, 
      Time time, 
      int weekStart) {

    EventRecurrence eventRecurrence = new EventRecurrence();

    String rrule;
    if (repetitionIndex == REPETITION_INDEX_DOES_NOT_REPEAT) {
      rrule = null;
    } else if (repetitionIndex == REPETITION_INDEX_CUSTOM) {
      rrule = null;
    } else {
      if (repetitionIndex == REPETITION_INDEX_DAILY) {
        eventRecurrence.freq = EventRecurrence.DAILY;
      } else if (repetitionIndex == REPETITION_INDEX_EVERY_WEEKDAY) {
        // Monday to Friday, each with ordinal 0, so no ordinal is attached to the day.
        eventRecurrence.freq = EventRecurrence.WEEKLY;
        int dayCount = 5;
        int[] byDay = new int[dayCount];
        int[] byDayNum = new int[dayCount];
        byDay[0] = EventRecurrence.MO;
        byDay[1] = EventRecurrence.TU;
        byDay[2] = EventRecurrence.WE;
        byDay[3] = EventRecurrence.TH;
        byDay[4] = EventRecurrence.FR;
        for (int day = 0; day < dayCount; day++) {
          byDayNum[day] = 0;
        }
        eventRecurrence.byday = byDay;
        eventRecurrence.bydayNum = byDayNum;
        eventRecurrence.bydayCount = dayCount;
      } else if (repetitionIndex == REPETITION_INDEX_WEEKLY_ON_DAY) {
        eventRecurrence.freq = EventRecurrence.WEEKLY;
        int dayCount = 1;
        int[] byDay = new int[dayCount];
        int[] byDayNum = new int[dayCount];
        // The single day is the weekday of the given time.
        byDay[0] = EventRecurrence.timeDay2Day(time.weekDay);
        byDayNum[0] = 0;
        eventRecurrence.byday = byDay;
        eventRecurrence.bydayNum = byDayNum;
        eventRecurrence.bydayCount = dayCount;
      } else if (repetitionIndex == REPETITION_INDEX_MONTHLY_ON_DAY) {
        eventRecurrence.freq = EventRecurrence.MONTHLY;
        eventRecurrence.bydayCount = 0;
        eventRecurrence.bymonthdayCount = 1;
        int[] byMonthDay = new int[1];
        byMonthDay[0] = time.monthDay;
        eventRecurrence.bymonthday = byMonthDay;
      } else if (repetitionIndex == REPETITION_INDEX_MONTHLY_ON_DAY_COUNT) {
        eventRecurrence.freq = EventRecurrence.MONTHLY;
        eventRecurrence.bydayCount = 1;
        eventRecurrence.bymonthdayCount = 0;
        int[] byDay = new int[1];
        int[] byDayNum = new int[1];
        // Ordinal of the weekday within the month: the 15th gives (15-1)/7+1 = 3, the third such
        // weekday, and days 29 to 31 give 5, which becomes -1, the last such weekday.
        int dayNum = (time.monthDay - 1) / 7 + 1;
        if (dayNum == 5) {
          dayNum = -1;
        }
        byDay[0] = EventRecurrence.timeDay2Day(time.weekDay);
        eventRecurrence.byday = byDay;
        eventRecurrence.bydayNum = byDayNum;
        // Set after the array is attached; the recurrence holds this same array, so it sees the
        // value.
        byDayNum[0] = dayNum;
      } else if (repetitionIndex == REPETITION_INDEX_YEARLY) {
        eventRecurrence.freq = EventRecurrence.YEARLY;
      }
      eventRecurrence.wkst = EventRecurrence.calendarDay2Day(weekStart);
      rrule = eventRecurrence.toString();
    }

    return rrule;
  }

  /**
   * Keeps only the entries of reminderValues listed in the comma-separated allowedMethods, and
   * removes the label at the same index from reminderStrings. Example: allowed "1,2" with values
   * [1, 4, 2] leaves [1, 2]. An unparsable entry logs and returns with both lists untouched.
   */
  public static void reduceMethodList(ArrayList<Integer> reminderValues,
      ArrayList<String> reminderStrings, String allowedMethods) {

    String[] timeStrings = allowedMethods.split(",");
    int[] allowedInts = new int[timeStrings.length];

    for (int i = 0; i < allowedInts.length; ++i) {
      try {
        allowedInts[i] = Integer.parseInt(timeStrings[i], 10);
      } catch (NumberFormatException ex) {
        Log.w(TAG, "Bad allowed-strings list: '" + timeStrings[i]
            + "' in '" + allowedMethods + "'");
        return;
      }
    }

    // Walks backward so a removal does not shift entries not yet checked.
    for (int i = reminderValues.size() - 1; i >= 0; --i) {
      int val = reminderValues.get(i);
      int j = allowedInts.length - 1;
      while (j >= 0 && val != allowedInts[j]) {
        --j;
      }
      if (j < 0) {
        reminderValues.remove(i);
        reminderStrings.remove(i);
      }
    }
  }

  /**
   * Adds a minutes value and its label only when the value is absent, keeping reminderValues
   * sorted ascending and reminderStrings parallel to it. Example: [5, 15, 30] plus 10 inserts at
   * index 1, and plus 60 appends.
   */
  public static void addReminderMinutesToList(
      Context context, ArrayList<Integer> reminderValues,
      ArrayList<String> reminderStrings, int minutes) {

    int where = reminderValues.indexOf(minutes);
    if (where == -1) {
      // The requested value isn't in the list.  Need to insert a new
      // entry.  We want the list to be ordered by time, shortest
      // to longest.
      String label = TimeUtils.getReminderString(context, minutes, ReminderHelper.agoStringIndex(context), ReminderHelper.afterStringIndex(context));

      int len = reminderValues.size();
      for (int i = 0; i < len; i++) {
        if (minutes < reminderValues.get(i)) {
          // Insert in middle (here or before here).
          reminderValues.add(i, minutes);
          reminderStrings.add(i, label);
          return;
        }
      }
      // Append to end.
      reminderValues.add(minutes);
      reminderStrings.add(len, label);
    }
  }

  /**
   * Inflates one reminder row, wires its remove and minutes buttons, and adds it to the container.
   * Without toggleClickHappen the row shows the label for newReminder.minutes and is tagged with
   * the reminder; if those minutes are not in minuteValues, nothing is added and false is
   * returned. With toggleClickHappen the row gets no label and its minutes button is clicked at
   * once.
   */
  public static boolean addReminder(Activity activity,
      ViewGroup reminderstContainer,
      View.OnClickListener removeButtonClickListener,
      View.OnClickListener minutesClickListener,
      ArrayList<Integer> minuteValues,
      ArrayList<String> minuteLabels,
      ReminderModel newReminder,
      int maxReminders,
      int reminderLayoutId,
      boolean toggleClickHappen) {

    // A throwaway parent lets inflate apply the layout's params without attaching the row.
    LinearLayout rootViewRef = new LinearLayout(activity);
    LayoutInflater inflater = activity .getLayoutInflater();
    LinearLayout reminderItem = (LinearLayout) inflater.inflate(reminderLayoutId, rootViewRef, false);
    ImageButton reminderRemoveButton = (ImageButton) reminderItem.findViewById(R.id.reminder_remove);
    reminderRemoveButton.setOnClickListener(removeButtonClickListener);
    Button reminderMinutesOpen = (Button) reminderItem.findViewById(R.id.reminder_minutes);
    reminderMinutesOpen.setOnClickListener(minutesClickListener);
    if (toggleClickHappen == false) {
      int position = minuteValues .indexOf(newReminder.minutes);
      DebugUtils.d("Reminder", "position=" + position);
      if (position < 0) {
        return false;
      } else {
        String label = minuteLabels.get(position);
        reminderMinutesOpen.setText(label);
        reminderMinutesOpen.setTag(newReminder);  
      }
    }

    // only alert reminders are shown
    if (newReminder.method != 1) {
      // Hidden rows are still added, so the container's children include them.
      reminderItem.setVisibility(View.GONE);
    }
    reminderstContainer.addView(reminderItem);
    if (toggleClickHappen == true) {
      // The click runs after the row is in the container, so minutesClickListener sees an attached
      // view.
      reminderMinutesOpen.performClick();
    }
    
    return true;
  }

  /**
   * True when the edited instance started at the series' dtstart, that is, when it is the first
   * instance.
   */
  public static boolean isFirstEventInSeries(EventModel modifiedEventModel, EventModel originalEventModel) {

      return modifiedEventModel.originalStart == originalEventModel.dTstart;

  }

  /**
   * Dispatches each finished read by its token. An EVENT or EVENT_INFO result starts the
   * reminders, attendees and calendar queries, and each of these later clears its own bit;
   * calendar list results go straight to the listener.
   */
  private class AsyncEventModelHandler extends AsyncQueryHandler {
    public AsyncEventModelHandler(ContentResolver cr) {
      super(cr);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      // A null cursor is only logged; each branch below still clears its bit, so the load finishes
      // with whatever the model already held.
      if (null == cursor) {
        DebugUtils.e(TAG, new Throwable("No cursor returned"), "No cursor returned");
      }

      if (token == QueryType.CALENDAR_LIST) {
        final ArrayList<CalendarModel> calendarModelList = new ArrayList<CalendarModel>();
        if (cursor != null) {
          EventModelHelper.buildCalendarModelListFromCursor(calendarModelList, cursor);
        }
        if (mEventModelListener != null) {
          mEventModelListener.onFinishQueryCalendarList(calendarModelList);
        }
      } else if (token == QueryType.CALENDAR_LIST_CONTAINS_INVISIBLE) {
        final ArrayList<CalendarModel> calendarModelList = new ArrayList<CalendarModel>();
        if (cursor != null) {
          EventModelHelper.buildCalendarModelListFromCursor(calendarModelList, cursor);
        }
        if (mEventModelListener != null) {
          mEventModelListener.onFinishQueryCalendarList(calendarModelList);
        }
      } else if (token == QueryType.EVENT || token == QueryType.EVENT_INFO) {
        if (cursor != null) {
          EventModelHelper.buildSingleEventModelFromEventCursor(mCurrnetEventModel, cursor);          
        }

        // Reminders are queried only when hasAlarm is set; otherwise their bit is cleared at once.
        if (mCurrnetEventModel.hasAlarm) {
          final String[] selectionArgs = new String[] { Long.toString(mCurrnetEventModel.id) };
          final String ORDERBY = "minutes ASC";
          mEventModelHandler.startQuery(QueryType.REMINDERS, null, Reminders.CONTENT_URI,
              REMINDERS_PROJECTION, RemindersWhere.WithEventId, selectionArgs, ORDERBY);

        } else {
          setEventModelIfDone(QueryType.REMINDERS);
        }

        // EVENT skips attendees when the row has no attendee data, while EVENT_INFO always queries
        // them.
        if (!mCurrnetEventModel.hasAttendeeData && token != QueryType.EVENT_INFO) {
          setEventModelIfDone(QueryType.ATTENDEES);
        } else {
          final String[] selectionArgs = new String[] { Long.toString(mCurrnetEventModel.id) };
          mEventModelHandler.startQuery(QueryType.ATTENDEES, null, Attendees.CONTENT_URI,
              ATTENDEES_PROJECTION, AttendeesWhere.AttendeeEmailNeeded,
              selectionArgs, null);
        }

        // The calendar query uses the calendar id just read from the event row, so it must start
        // after buildSingleEventModelFromEventCursor.
        final String[] selectionArgs = new String[] { Long.toString(mCurrnetEventModel.calendarModel.id) };
        mEventModelHandler.startQuery(QueryType.CALENDAR, null, Calendars.CONTENT_URI, CALENDARS_PROJECTION, CalendarsWhere.WithCalendarId, selectionArgs, null);

        // The CALENDAR bit is still pending here, so the listener fires later from a follow-up
        // result.
        setEventModelIfDone(token);
      } else if (token == QueryType.REMINDERS) {
        if (cursor != null) {
          EventModelHelper.buildRemindersIntoEventModelFromRemindersCursor(
              mCurrnetEventModel, cursor);          
        }
        setEventModelIfDone(QueryType.REMINDERS);
      } else if (token == QueryType.ATTENDEES) {
        if (cursor != null) {
          EventModelHelper.buildAttendeesIntoEventModelFromAttendeesCursor(
              mCurrnetEventModel, cursor);
        }
        setEventModelIfDone(QueryType.ATTENDEES);
      } else if (token == QueryType.CALENDAR) {
        if (cursor != null) {
          EventModelHelper.buildSingleCalendarModelFromCalendarCursor(
              mCurrnetEventModel, cursor, true);
        }
        setEventModelIfDone(QueryType.CALENDAR);
      }

      if (cursor != null) {
        // Each cursor is closed after its values have been copied into the model.
        cursor.close();
      }
    }
  }

  /**
   * Completion callbacks here only log; a new event row is told app-wide (ObserverManager, id
   * NOTIFY_EVENT_INSERTED, its Uri as the object), so a screen can wait for the saved event.
   */
  private class EventAsyncQueryService extends AsyncQueryService {

    public EventAsyncQueryService(Context context) {

      super(context);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

      Log.d(TAG, "onQueryComplete");
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {

      Log.d(TAG, "onInsertComplete");
      // Only a Uri with two path segments starting with "events", an event row, triggers the
      // notification; other Uris are ignored.
      if (uri.getPathSegments().size() == 2 && "events".equals(uri.getPathSegments().get(0))) {
        ObserverManager.getInstance().notifyAfterChanging(NOTIFY_EVENT_INSERTED, uri);
      }
    }
  }

  /**
   * Ends the original series before selectedEventModelStartMills by appending one update to ops,
   * and returns the rule for the part that follows. A COUNT rule is split by instance count;
   * otherwise UNTIL is set one second before the selected start, and the original rule is returned
   * unchanged.
   */
  public String updatePastEvents(ArrayList<ContentProviderOperation> ops,
      EventModel originalEventModel,
      long selectedEventModelStartMills) {

      DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "selected start=" + DateFormat.format("yyyy-MM-dd hh:mm", selectedEventModelStartMills));      

      boolean origAllDay = originalEventModel.allDay;
      String origRrule = originalEventModel.rRule;

      String newRrule;
          
      EventRecurrence origRecurrence;
      origRecurrence = new EventRecurrence();
      origRecurrence.parse(origRrule);

      // Create a recurrence set for this event for use with this
      // event's start date.
      long startTimeMillis = originalEventModel.dTstart;
      Time dtstart = new Time();
      dtstart.timezone = originalEventModel.eventTimeZone;
      dtstart.set(startTimeMillis);

      ContentValues updateValues = new ContentValues();

      // Example: COUNT=10 with 3 instances expanded before the selected start keeps COUNT=3 on the
      // original and returns COUNT=7 for the new event.
      if (origRecurrence.count > 0) {
          RecurrenceSet recurSet = new RecurrenceSet(originalEventModel.rRule,null  /* rdate */,
                  null /* exrule */, null /* exdate */);
          RecurrenceProcessor recurProc = new RecurrenceProcessor();
          long[] recurrences;
          try {
              recurrences = recurProc.expand(dtstart, recurSet, startTimeMillis, selectedEventModelStartMills);
          } catch (DateException de) {
              // The DateException is rethrown unchecked, so it leaves saveEvent before the batch
              // is started.
              throw new RuntimeException(de);
          }

          // An empty expansion means the selected instance is the first; saveEvent checks
          // isFirstEventInSeries before calling here.
          if (recurrences.length == 0) {
              throw new RuntimeException("can't use this method on first instance");
          }

          EventRecurrence excepRecurrence = new EventRecurrence();
          excepRecurrence.parse(origRrule);
          excepRecurrence.count -= recurrences.length;
          newRrule = excepRecurrence.toString();

          // Update the current recurrence to not go past the date
          // given in "selectedEventModelStartMills".
          origRecurrence.count = recurrences.length;
      } else {
          // no count limit; the rule is ended with UNTIL instead
          newRrule = origRrule;

          // Update the current rule to not go past date given in
          // "selectedEventModelStartMills".
          DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), DateFormat.format("yyyy-MM-dd hh:mm", selectedEventModelStartMills));
          Time endTime = new Time();
          endTime.timezone = Time.TIMEZONE_UTC;
          // One second earlier makes the inclusive UNTIL exclude the selected instance. Example: a
          // selected start of 10:00:00 UTC gives an UNTIL of 09:59:59.
          endTime.set(selectedEventModelStartMills - 1000);  // inclusive
          // All-day rules get a date-only UNTIL and a midnight UTC dtstart.
          if (origAllDay) {
              endTime.hour = 0;
              endTime.minute = 0;
              endTime.second = 0;
              endTime.allDay = true;
              endTime.normalize(false /* ignore isDst */);

              dtstart.hour = 0;
              dtstart.minute = 0;
              dtstart.second = 0;
              dtstart.allDay = true;
              dtstart.timezone = Time.TIMEZONE_UTC;
          }
          origRecurrence.until = endTime.format2445();
          DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "origRecurrence.until=" + origRecurrence.until);
      }    
      DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "origRecurrence.until=" + origRecurrence.until);
      DebugUtils.d(RecurAbstractPickerView.class.getSimpleName(), "dtstart=" + DateFormat.format("yyyy-MM-dd hh:mm", dtstart.normalize(true)));

      updateValues.put("rrule", origRecurrence.toString());
      // dtstart is written too, since the all-day branch may have moved it to midnight UTC.
      updateValues.put("dtstart", dtstart.normalize(true));

      Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI,
          originalEventModel.id);
      ContentProviderOperation.Builder builder = ContentProviderOperation
          .newUpdate(uri).withValues(updateValues);
      // Only the original row is updated here; the caller adds the insert of the new part after
      // this operation.
      ops.add(builder.build());

      return newRrule;
  }

  /**
   * Replaces all reminder rows of an existing event with one delete by event id followed by one
   * insert per reminder. Nothing is added, and false is returned, unless forceSave is true.
   */
  public static boolean saveReminders(
      ArrayList<ContentProviderOperation> operationList, long eventId,
      ArrayList<ReminderModel> reminders,
      ArrayList<ReminderModel> originalReminders,
      boolean forceSave) {

    boolean result = false;

    if (forceSave) {
      String where = EventModelHelper.RemindersWhere.WithEventId;
      String[] args = new String[] { Long.toString(eventId) };
      ContentProviderOperation.Builder builder = ContentProviderOperation
          .newDelete(Reminders.CONTENT_URI)
          .withSelection(where, args);
      operationList.add(builder.build());
      ContentValues values = new ContentValues();
      for (ReminderModel reminderModel : reminders) {
        values.clear();
        values.put("minutes", reminderModel.minutes);
        values.put("method", reminderModel.method);
        values.put("event_id", eventId);
        builder = ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
            .withValues(values);
        operationList.add(builder.build());
      }
      result = true;
    }

    return result;
  }

  /**
   * Same as saveReminders, but for an event inserted earlier in the same batch. At apply time the
   * delete's first selection argument and each insert's event_id are replaced with the id from the
   * result at eventIdIndex, so eventIdIndex must point at that insert.
   */
  public static boolean saveRemindersWithBackRef(
      ArrayList<ContentProviderOperation> operationList, int eventIdIndex,
      ArrayList<ReminderModel> reminders,
      ArrayList<ReminderModel> originalReminders,
      boolean forceSave) {

    boolean result = false;

    if (forceSave) {
      String where = RemindersWhere.WithEventId;
      // Placeholder argument; withSelectionBackReference below replaces it.
      String[] args = new String[] { Long.toString(eventIdIndex) };
      // the event id comes from the result of the operation at eventIdIndex
      ContentProviderOperation.Builder builder = ContentProviderOperation
          .newDelete(Reminders.CONTENT_URI).withSelection(where, args)
          .withSelectionBackReference(0, eventIdIndex);
      operationList.add(builder.build());

      ContentValues values = new ContentValues();
      for (ReminderModel reminderModel : reminders) {
        values.clear();
        values.put("minutes", reminderModel.minutes);
        values.put("method", reminderModel.method);
        builder = ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
            .withValues(values)
            .withValueBackReference("event_id", eventIdIndex);
        operationList.add(builder.build());
      }
      result = true;
    }

    return result;
  }

}
