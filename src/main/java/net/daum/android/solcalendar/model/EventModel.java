package net.daum.android.solcalendar.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * One event row of the calendar provider with its calendar, reminders and attendees, as
 * EventModelHelper loads and saves it. accessLevel keeps the provider value shifted down by one.
 */
public class EventModel implements Serializable {
  public long id = -1;
  public String title;
  public String description;
  public String eventLocation;
  public String eventTimeZone = TimeZone.getDefault().getID();
  public boolean allDay;
  public boolean hasAlarm;
  public boolean hasAttendeeData;
  public boolean isOrganizer = true;
  public boolean guestsCanModify;
  public CalendarModel calendarModel = new CalendarModel();
  public long dTstart;
  public long dTend;
  public long originalStart;
  public long originalEnd;
  public long originalId;
  public String duration;
  public String rRule;
  public String rDate;
  public String exDate;
  public String exRule;
  public String syncId;
  public String originalSyncId;
  public String organizer;
  public int accessLevel;
  public int status;
  public int displayColor;
  public int selfAttendeeStatus;
  public ArrayList<ReminderModel> reminders = new ArrayList<ReminderModel>();
  public ArrayList<AttendeeModel> attendees = new ArrayList<AttendeeModel>();

  public EventModel() {
  }

  /**
   * The copy gets its own calendar model and its own lists (holding the same elements), so edits
   * of the copy's lists leave the original alone.
   */
  public EventModel(EventModel other) {
    id = other.id;
    title = other.title;
    description = other.description;
    eventLocation = other.eventLocation;
    eventTimeZone = other.eventTimeZone;
    allDay = other.allDay;
    hasAlarm = other.hasAlarm;
    hasAttendeeData = other.hasAttendeeData;
    isOrganizer = other.isOrganizer;
    guestsCanModify = other.guestsCanModify;
    calendarModel = new CalendarModel(other.calendarModel);
    dTstart = other.dTstart;
    dTend = other.dTend;
    originalStart = other.originalStart;
    originalEnd = other.originalEnd;
    originalId = other.originalId;
    duration = other.duration;
    rRule = other.rRule;
    rDate = other.rDate;
    exDate = other.exDate;
    exRule = other.exRule;
    syncId = other.syncId;
    originalSyncId = other.originalSyncId;
    organizer = other.organizer;
    accessLevel = other.accessLevel;
    status = other.status;
    displayColor = other.displayColor;
    selfAttendeeStatus = other.selfAttendeeStatus;
    reminders = new ArrayList<ReminderModel>(other.reminders);
    attendees = new ArrayList<AttendeeModel>(other.attendees);
  }

  public boolean canModifyCalendar() {
    return calendarModel.canModifyCalendar();
  }

  /**
   * The attendee emails in list order, comma separated; used to tell whether the list changed.
   */
  public String getAttendeesString() {
    StringBuilder sb = new StringBuilder();
    for (AttendeeModel attendee : attendees) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(attendee.email);
    }
    return sb.toString();
  }
}
