/*
 * Wraps one iCalendar VEVENT from a CalDAV server and turns it into Android CalendarContract rows.
 * An instance is filled by readResponse, from a server response that also carries the ETag and
 * href, or by readComponent, which parseIcs calls for each VEVENT of raw ICS text. The getters all
 * read the shared mComponent, so one of these readers must succeed first. writeContentValues
 * builds the Events row, while getReminders and getAttandees build Reminders and Attendees rows
 * keyed to a local event id the caller passes in. buildIcsString goes the other way and wraps
 * VEvents in a new VCALENDAR.
 */
package net.daum.android.solcalendar.caldav.entities;

import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Patterns;

import com.android.internal.provider.CompatibleCalendarContract;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

import net.daum.android.solcalendar.caldav.resolvable.CalendarDataPropertyProxy;
import net.daum.android.solcalendar.caldav.resolvable.VEventValidationResolver;
import net.daum.android.solcalendar.file.IcsReader;
import net.daum.android.solcalendar.sync.SyncDataContract;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.TimeUtils;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.CuType;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Version;

import org.apache.commons.lang.StringUtils;
import org.osaf.caldav4j.model.response.CalDAVResponse;

public class CalDAVEvent extends CalDAVObject {
  private static final String TAG = "CalDAVEvent";
  /**
   * Value of the event's UID property. writeContentValues stores it as the row's _SYNC_ID.
   */
  private String uid;
  /**
   * Set only by readResponse, so it stays null for events built through parseIcs.
   */
  private String eTag;
  /**
   * Href of the server resource, set only by readResponse.
   */
  private String icsUrl;

  /**
   * Cache for getAllDay. Once true it short-circuits later calls; while false, DTSTART is
   * inspected again on each call.
   */
  private boolean mAllDay = false;

  private VTimeZone mVTimeZone = null;
  /**
   * Fallback zone in getTimestamp for a TZID that is not a known Java zone id; when it is null the
   * string is parsed by ical4j instead.
   */
  private TimeZone mTimeZone = null;
  /**
   * TZID names recorded as a side effect of getStartTime and getEndTime; they stay empty until
   * those run and see a TZID.
   */
  private String mstrTimeZoneStart = "";
  private String mstrTimeZoneEnd = "";


  /**
   * Read Calendar data and set the component information
   */
  @Override
  public boolean readResponse(CalDAVResponse res) {
    // Returns false on a validation failure, a missing VEVENT or UID, a rejection by
    // VEventValidationResolver, or any exception. mVCalendar is replaced as soon as parsing
    // succeeds, but mComponent, uid, eTag and icsUrl are set only on success.
    boolean success = false;
    try {
      CalendarDataPropertyProxy prop = new CalendarDataPropertyProxy(res.getCalendarDataProperty());
      mVCalendar = prop.getCalendar();
      try {
        // ical4j's validate(false) checks the calendar itself without recursing into its
        // components.
        mVCalendar.validate(false);
      } catch (ValidationException e) {
        e.printStackTrace();
        DebugUtils.e(getClass().getSimpleName(), e);
        return success;
      }


      // getComponent returns the first VEVENT only; any further events in the same calendar data
      // are ignored.
      VEvent vevent = (VEvent) mVCalendar.getComponent(Component.VEVENT);
      if (vevent != null && vevent.getUid() != null && VEventValidationResolver.resolve(vevent)) {
        mComponent = vevent;

        uid = vevent.getUid().getValue();
        eTag = res.getETag();
        icsUrl = res.getHref();

        success = true;
      }


    } catch (Exception e) {
      e.printStackTrace();
      DebugUtils.e(getClass().getSimpleName(), e);
    }


    return success;
  }


  /**
   * Unlike readResponse, this skips VEventValidationResolver, leaves eTag and icsUrl untouched and
   * does not set mVCalendar. Returns false on a validation failure or a missing UID.
   */
  public boolean readComponent(Component component) {
    boolean success = false;
    try {
      try {
        component.validate(false);
      } catch (ValidationException e) {
        e.printStackTrace();
        DebugUtils.e(getClass().getSimpleName(), e);
        return success;
      }

      // The component must be a VEvent; only NullPointerException is caught here, so a
      // ClassCastException reaches the caller.
      VEvent vevent = (VEvent) component;
      if (vevent != null && vevent.getUid() != null) {
        mComponent = vevent;
        uid = vevent.getUid().getValue();
        success = true;
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
      DebugUtils.e(getClass().getSimpleName(), e);
    }

    return success;
  }


  /**
   * Never returns null. VEVENTs rejected by readComponent are dropped silently, and any exception
   * while reading yields whatever was collected up to that point, possibly an empty list.
   */
  public static ArrayList<CalDAVEvent> parseIcs(String response) {
    ArrayList<CalDAVEvent> outputList = new ArrayList<CalDAVEvent>();


    try {
      // Get result from icsParser
      IcsReader reader = new IcsReader();
      Calendar calendar = reader.read(response);
      // Only VEVENT components are taken; VTODO, VJOURNAL and VTIMEZONE entries in the text are
      // not turned into events.
      ComponentList componentList = calendar.getComponents(Component.VEVENT);

      if (componentList != null) {
        int count = componentList.size();

        for (int i = 0; i < count; i++) {
          CalDAVEvent event = new CalDAVEvent();
          if (event.readComponent((Component) componentList.get(i))) {
            outputList.add(event);
          }
        }
      }

    } catch (Exception e) {
      DebugUtils.e(TAG, e, e.getMessage());
      e.printStackTrace();
      DebugUtils.e(CalDAVEvent.class.getSimpleName(), e);
    }

    return outputList;
  }

  /**
   * Returns an empty string if building or serialising throws. Only the given VEvents are added;
   * no VTIMEZONE is generated here.
   */
  public static String buildIcsString(ArrayList<VEvent> events) {
    String result = "";
    try {
      Calendar calendar = new Calendar();
      calendar.getProperties().add(new ProdId("-//Example Planner Android//iCal4j 1.0//EN"));
      calendar.getProperties().add(Version.VERSION_2_0);
      calendar.getProperties().add(CalScale.GREGORIAN);

      for (VEvent ve : events) {
        calendar.getComponents().add(ve);
      }

      result = calendar.toString();
    } catch (Exception e) {
      e.printStackTrace();
      DebugUtils.e(CalDAVEvent.class.getSimpleName(), e);
    }
    return result;
  }

  public final String getETag() {
    return eTag;
  }

  public final String getUid() {
    return uid;
  }

  public final String getIcsUrl() {
    return icsUrl;
  }

  /**
   * A random UUID followed by a fixed '@' suffix, so each call gives a new value.
   */
  public static final String generateUID() {
    return UUID.randomUUID().toString() + "@exampleplanner";
  }


  /**
   * Retrieve event information and set it to ContentValues object
   *
   * @param values : output data container
   */
  @Override
  public boolean writeContentValues(ContentValues values) {
    // Returns false only when values is null; otherwise every column below is written from the
    // wrapped component.
    boolean success = false;

    if (values != null) {
      String orgValue = getOrganizer();
      // After getOrganizer strips the mailto prefix, the organizer is written only if what remains
      // matches Android's e-mail pattern; otherwise the column is left unset.
      if (!StringUtils.isBlank(orgValue) && Patterns.EMAIL_ADDRESS.matcher(orgValue).matches()) {
        values.put(Events.ORGANIZER, orgValue);
      }

      // getStartTime also runs getAllDay through getTimestamp, so mAllDay is populated before
      // getDuration reads it further down.
      values.put(Events.DTSTART, getStartTime());
      if (getAllDay()) {
        // All-day events are stored in UTC, matching the midnight-UTC instants getTimestamp
        // produces for DATE values.
        values.put(Events.EVENT_TIMEZONE, "UTC");

      } else {
        values.put(Events.EVENT_TIMEZONE, getTimeZoneId());
      }

      // The calendar provider wants DTEND for single events and DURATION for recurring ones. For
      // example, an event with RRULE FREQ=WEEKLY gets DURATION and no DTEND.
      if (getRRule().isEmpty() && getRDate().isEmpty()) {
        values.put(Events.DTEND, getEndTime());
      } else {
        values.put(Events.DURATION, getDuration());
      }
      values.put(Events.ALL_DAY, getAllDay() ? 1 : 0);
      values.put(Events.TITLE, getTitle());
      values.put(Events.DESCRIPTION, getDescription());
      values.put(Events.EVENT_LOCATION, getLocation());
      values.put(Events.STATUS, getStatus());

      // RDATE and EXDATE lists are converted from getTimeZoneId's zone to UTC and joined with
      // commas before storing.
      String rdateValue = getRDate();
      if (!StringUtils.isBlank(rdateValue)) {
        values.put(Events.RDATE, rdateValue);
      }

      String rruleValue = getRRule();
      if (!StringUtils.isBlank(rruleValue)) {
        values.put(Events.RRULE, rruleValue);
      }

      String exruleValue = getExRule();
      if (!StringUtils.isBlank(exruleValue)) {
        values.put(Events.EXRULE, exruleValue);
      }

      String exdateValue = getExDate();
      if (!StringUtils.isBlank(exdateValue)) {
        values.put(Events.EXDATE, exdateValue);
      }

      DebugUtils.d("debugrr", "---------------------------------------");
      DebugUtils.d("debugrr", getTitle());
      DebugUtils.d("debugrr", "getRDate " + getRDate());
      DebugUtils.d("debugrr", "getRRule " + getRRule());
      DebugUtils.d("debugrr", "getExRule " + getExRule());
      DebugUtils.d("debugrr", "getExDate " + getExDate());
      DebugUtils.d("debugrr", "getTimeZoneId() " + getTimeZoneId());

      // uid and eTag let sync code match this row to the server resource later; eTag is null for
      // events that came from parseIcs.
      values.put(Events._SYNC_ID, uid);
      values.put(SyncDataContract.EventsSyncData.ETAG, eTag);

      // Set to 1 whether or not the event has any ATTENDEE properties.
      values.put(Events.HAS_ATTENDEE_DATA, 1);
      success = true;
    }


    return success;
  }

  @Override
  public boolean writeComponent(Component component) {

    boolean success = true;

    return success;
  }

  /**
   * A fresh list on each call of the Events and sync column names that writeContentValues and
   * related code deal with.
   */
  public ArrayList<String> getComparableItems() {
    ArrayList<String> result = new ArrayList<String>();

    result.add(Events.DTSTART);
    result.add(Events.DTEND);
    result.add(Events.EVENT_TIMEZONE);
    result.add(Events.EVENT_END_TIMEZONE);
    result.add(Events.ALL_DAY);
    result.add(Events.DURATION);
    result.add(Events.TITLE);
    result.add(Events.CALENDAR_ID);
    result.add(Events._SYNC_ID);
    result.add(SyncDataContract.CalendarsSyncData.CTAG);
    result.add(Events.DESCRIPTION);
    result.add(Events.EVENT_LOCATION);
    result.add(CompatibleCalendarContract.Events.ACCESS_LEVEL);
    result.add(Events.STATUS);
    result.add(Events.RDATE);
    result.add(Events.RRULE);
    result.add(Events.EXRULE);
    result.add(Events.EXDATE);

    return result;
  }

  /**
   * Requires mComponent to be set by a successful read; true when the VEVENT holds at least one
   * VALARM.
   */
  public boolean hasReminders() {
    VEvent vEvent = (VEvent) mComponent;
    ComponentList alarmList = vEvent.getAlarms();
    return (alarmList != null && alarmList.size() > 0);
  }

  /**
   * Retrieve alarm information of event and set it to ContentValues object
   */
  public ArrayList<ContentValues> getReminders(long targetLocalEventId) {

    ArrayList<ContentValues> reminders = new ArrayList<ContentValues>();

    // Get Alarm of event and retrieve information
    VEvent vEvent = (VEvent) mComponent;

    // Each VALARM yields one row, except an absolute trigger that fails to parse, which is skipped
    // by the continue below.
    ComponentList alarmList = vEvent.getAlarms();
    if (alarmList != null) {

      DebugUtils.d("caldavalarm", getTitle() + "=======================");
      for (final Object alarmObj : alarmList) {
        DebugUtils.d("caldavalarm", "-----------------");
        Component alarm = (Component) alarmObj;

        ContentValues alarmValues = new ContentValues();
        alarmValues.put(Reminders.EVENT_ID, targetLocalEventId);

        final Property triggerProperty = alarm.getProperty(Property.TRIGGER);

        if (triggerProperty != null
            && !StringUtils.isBlank(triggerProperty.getValue())) {
          Dur dur = null;
          String triggerValue = triggerProperty.getValue();

          // Absolute UTC trigger time
          if (triggerValue.matches("[0-9]{8}T[0-9]{6}Z")) {
            try {
              Date start1Date = (new Date(TimeUtils.convertAlldayUtcToLocal(null, getStartTime(), Time.getCurrentTimezone())));

              DateTime dateTime = new DateTime(start1Date.getTime() + java.util.Calendar.getInstance().getTimeZone().getRawOffset());

              dateTime.setHours(dateTime.getHours() - 1);

              DebugUtils.d("caldavalarm", start1Date.toString());
              DebugUtils.d("caldavalarm", dateTime.toString());

              // DtStamp is used only to parse the UTC string into a DateTime. A trigger 30 minutes
              // before DTSTART gives a Dur of 30 minutes, so MINUTES becomes 30. Any exception
              // leaves dur null.
              DtStamp stamp = new DtStamp(triggerValue);

              dur = new Dur(stamp.getDateTime(), new DateTime(getStartTime()));

            } catch (Exception e) {
            }
          }
          // Relative duration trigger
          else {
            // Relative triggers are parsed as they stand. The getters below ignore the Dur's sign,
            // so -PT15M and PT15M both give 15 minutes.
            dur = new Dur(triggerProperty.getValue());
          }

          if (dur == null) {
            continue;
          }

          // Sums every field in minutes and drops leftover seconds. For example, P1DT2H gives 1440
          // + 120 = 1560, and PT90S gives 1.
          int totalMinute = (dur.getSeconds() / 60)
              + dur.getMinutes()
              + (dur.getHours() * 60)
              + (dur.getDays() * 60 * 24)
              + (dur.getWeeks() * 60 * 24 * 7);
          DebugUtils.d("caldavalarm", triggerProperty.getValue());
          DebugUtils.d("caldavalarm", totalMinute);
          alarmValues.put(Reminders.MINUTES, totalMinute);

        } else {
          // -1 is the calendar provider's value for the default reminder time, used when the alarm
          // has no trigger.
          alarmValues.put(Reminders.MINUTES, -1);
        }

        final Property actionProperty = alarm.getProperty(Property.ACTION);
        // An EMAIL action maps to METHOD_EMAIL. Any other non-blank action, such as DISPLAY or
        // AUDIO, and a missing or blank action all map to METHOD_ALERT.
        if (actionProperty != null && !StringUtils.isBlank(actionProperty.getValue())) {
          if (Action.EMAIL.getValue().equals(actionProperty.getValue())) {
            alarmValues.put(Reminders.METHOD, Reminders.METHOD_EMAIL);
          } else {
            if (!StringUtils.isBlank(actionProperty.getValue()) ||
                Action.DISPLAY.getValue().equals(actionProperty.getValue())) {
              alarmValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            }
          }
        } else {
          alarmValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        }
        reminders.add(alarmValues);
      }

    }

    return reminders;
  }

  /**
   * Requires mComponent; true when there is at least one ATTENDEE property.
   */
  public boolean hasAttendee() {
    PropertyList pList = mComponent.getProperties(Property.ATTENDEE);
    return (pList != null && pList.size() > 0);
  }

  public ArrayList<ContentValues> getAttandees(long targetLocalEventId) {
    ArrayList<ContentValues> attendees = new ArrayList<ContentValues>();

    // A row is skipped only when readAttendeeProperties returns null, which happens for an empty
    // value. A ROOM or GROUP attendee comes back as an empty ContentValues and is still added.
    PropertyList pList = mComponent.getProperties(Property.ATTENDEE);
    if (pList != null) {
      for (final Object property : pList) {
        Property attendeeProperty = (Property) property;
        ContentValues attendee = readAttendeeProperties(attendeeProperty, Property.ATTENDEE, targetLocalEventId);
        if (attendee != null) {
          attendees.add(attendee);
        }
      }
    }

    return attendees;
  }


  /**
   * Read property about the information of attendee
   *
   * @param prop         : property
   * @param attendeeType : type of attendee
   * @return result
   */
  private ContentValues readAttendeeProperties(Property prop, String attendeeType, long targetLocalEventId) {
    // Returns null for a null property or an empty value. Otherwise it returns a ContentValues
    // that is filled only for individual or untyped calendar users.
    ContentValues attendee = null;

    if (prop != null
        && !TextUtils.isEmpty(prop.getValue())) {
      attendee = new ContentValues();

      ParameterList param = prop.getParameters();
      // Parameters are looked up by name; each one that is missing stays an empty string, so the
      // equals checks below never see null.
      Parameter paramCommonName = param.getParameter("CN");
      Parameter paramRole = param.getParameter("ROLE");
      Parameter paramCuType = param.getParameter("CUTYPE");
      param.getParameter("RSVP");
      Parameter paramPartStat = param.getParameter("PARTSTAT");

      String CN = "";
      String ROLE = "";
      String CUTYPE = "";
      String PARTSTAT = "";

      if (paramCommonName != null) CN = paramCommonName.getValue();
      if (paramRole != null) ROLE = paramRole.getValue();
      if (paramCuType != null) CUTYPE = paramCuType.getValue();
      if (paramPartStat != null) PARTSTAT = paramPartStat.getValue();

      // The "mailto:" prefix is stripped in any case here, but unlike getOrganizer the rest of
      // the value is not lowercased.
      String strValue = prop.getValue().replaceFirst("(?i)mailto:", "");

      // Without a CN parameter, the stripped address doubles as the display name.
      if (TextUtils.isEmpty(CN)) {
        CN = strValue;
      }

      // An absent CUTYPE is treated as INDIVIDUAL; trim tolerates surrounding whitespace in the
      // value.
      if (TextUtils.isEmpty(CUTYPE) || CuType.INDIVIDUAL.getValue().equals(CUTYPE.trim())) {
        attendee.put(Attendees.EVENT_ID, targetLocalEventId);
        attendee.put(Attendees.ATTENDEE_NAME, CN);
        attendee.put(Attendees.ATTENDEE_EMAIL, strValue);


        // OPT-PARTICIPANT maps to optional, NON-PARTICIPANT to none, and both REQ-PARTICIPANT and
        // CHAIR to required. A missing or unknown role falls to TYPE_NONE.
        if (ROLE.equals(Role.OPT_PARTICIPANT.getValue())) {
          attendee.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_OPTIONAL);
        } else if (ROLE.equals(Role.NON_PARTICIPANT.getValue())) {
          attendee.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_NONE);
        } else if (ROLE.equals(Role.REQ_PARTICIPANT.getValue())) {
          attendee.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
        } else if (ROLE.equals(Role.CHAIR.getValue())) {
          attendee.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
        } else {
          attendee.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_NONE);
        }


        // getAttandees is the only caller in this class and always passes Property.ATTENDEE, so
        // the organizer branch is reached only through that argument.
        if (attendeeType.equals(Property.ATTENDEE)) {
          attendee.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
        } else if (attendeeType.equals(Property.ORGANIZER)) {
          attendee.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
        } else {
          attendee.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_NONE);
        }

        // NEEDS-ACTION maps to invited and ACCEPTED to accepted; every other PARTSTAT, including
        // DECLINED and TENTATIVE, becomes ATTENDEE_STATUS_NONE.
        if (PARTSTAT.equals(PartStat.NEEDS_ACTION.getValue())) {
          attendee.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_INVITED);
        } else if (PARTSTAT.equals(PartStat.ACCEPTED.getValue())) {
          attendee.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
        } else {
          attendee.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_NONE);
        }

      }
    }

    return attendee;
  }


  /**
   * Returns an empty string when there is no ORGANIZER property.
   */
  public String getOrganizer() {
    String organizer = "";

    Property organizerProperty = mComponent.getProperty(Property.ORGANIZER);
    if (organizerProperty != null) {
      organizer = organizerProperty.getValue();
    }

    // Lowercasing first means an upper-case MAILTO: prefix is removed too, and the whole address
    // comes back in lower case.
    return organizer.toLowerCase().replace("mailto:", "");
  }

  /**
   * PUBLIC maps to public, and both PRIVATE and CONFIDENTIAL map to private. A missing or
   * unrecognised CLASS keeps ACCESS_DEFAULT. The comparisons are case-sensitive.
   */
  public long getAccessLevel() {
    long accessLevel = Events.ACCESS_DEFAULT;

    Property classProperty = mComponent.getProperty(Property.CLASS);

    if (classProperty != null) {
      String klass = classProperty.getValue();
      if (klass.equals(Clazz.PUBLIC.getValue()))
        accessLevel = Events.ACCESS_PUBLIC;
      else if (klass.equals(Clazz.PRIVATE.getValue()))
        accessLevel = Events.ACCESS_PRIVATE;
      else if (klass.equals(Clazz.CONFIDENTIAL.getValue()))
        accessLevel = Events.ACCESS_PRIVATE;
    }

    return accessLevel;
  }

  /**
   * A missing or unrecognised STATUS leaves the event tentative. CANCELLED maps to
   * STATUS_CANCELED, which lets the provider hide the event.
   */
  public int getStatus() {
    int status = Events.STATUS_TENTATIVE;

    Property statusProperty = mComponent.getProperty(Property.STATUS);

    if (statusProperty != null) {
      String klass = statusProperty.getValue();
      if (klass.equals(Status.VEVENT_CONFIRMED.getValue())) {
        status = Events.STATUS_CONFIRMED;

      } else if (klass.equals(Status.VEVENT_CANCELLED.getValue())) {
        status = Events.STATUS_CANCELED;
      } else if (klass.equals(Status.VEVENT_TENTATIVE.getValue())) {
        status = Events.STATUS_TENTATIVE;
      }
    }

    return status;
  }

  /**
   * Returns an empty string when DESCRIPTION is absent, so the column gets "" rather than null.
   */
  public String getDescription() {

    String result = "";

    Property descriptionProperty = mComponent
        .getProperty(Property.DESCRIPTION);

    if (descriptionProperty != null) {
      result = descriptionProperty.getValue();
    }

    return result;
  }

  /**
   * Returns an empty string when LOCATION is absent.
   */
  public String getLocation() {

    String result = "";

    Property locationProperty = mComponent.getProperty(Property.LOCATION);

    if (locationProperty != null) {
      result = locationProperty.getValue();
    }

    return result;
  }

  /**
   * Falls back to a fixed placeholder title when there is no SUMMARY.
   */
  public String getTitle() {

    String result = "Unkown";

    Property summaryProperty = mComponent.getProperty(Property.SUMMARY);

    if (summaryProperty != null) {
      result = summaryProperty.getValue();
    }

    return result;
  }

  /**
   * Only the first RRULE property is read. The value comes without the "RRULE:" prefix, or empty
   * when the property is absent.
   */
  public String getRRule() {
    String result = "";

    Property rruleProperty = mComponent.getProperty(Property.RRULE);

    if (rruleProperty != null) {
      result = rruleProperty.getValue();
    }

    return result;
  }

  /**
   * Only the first EXRULE is read; returns an empty string when there is none.
   */
  private String getExRule() {

    String result = "";

    Property exruleProperty = mComponent.getProperty(Property.EXRULE);

    if (exruleProperty != null) {
      result = exruleProperty.getValue();
    }

    return result;

  }

  /**
   * Each RDATE value is converted from getTimeZoneId's zone to UTC, and the results are
   * comma-joined. For example, two properties give "a,b", and none gives "".
   */
  private String getRDate() {

    String result = "";

    ArrayList<String> rdList = getRDates();
    for (String rd : rdList) {
      if (!result.isEmpty()) {
        result += ",";
      }
      result += TimeUtils.getTimeZoneConvertedDateTimeString(rd, getTimeZoneId(), "UTC");
    }
    return result;
  }

  /**
   * Raw values of all RDATE properties, in the component's property order.
   */
  private ArrayList<String> getRDates() {
    ArrayList<String> result = new ArrayList<String>();

    PropertyList pList = mComponent.getProperties(Property.RDATE);

    if (pList != null) {
      for (final Object property : pList) {
        Property itemProperty = (Property) property;
        String item = itemProperty.getValue();
        result.add(item);

      }
    }

    return result;
  }

  /**
   * Same joining and UTC conversion as getRDate, applied to the EXDATE values.
   */
  private String getExDate() {

    String result = "";

    ArrayList<String> exList = getExDates();
    for (String ex : exList) {
      if (!result.isEmpty()) {
        result += ",";
      }
      result += TimeUtils.getTimeZoneConvertedDateTimeString(ex, getTimeZoneId(), "UTC");
    }
    return result;
  }

  /**
   * Raw values of all EXDATE properties, in property order.
   */
  private ArrayList<String> getExDates() {
    ArrayList<String> result = new ArrayList<String>();

    PropertyList pList = mComponent.getProperties(Property.EXDATE);

    if (pList != null) {
      for (final Object property : pList) {
        Property itemProperty = (Property) property;
        String item = itemProperty.getValue();
        result.add(item);
      }
    }

    return result;
  }

  /**
   * Converts a DATE or DATE-TIME property to epoch milliseconds. Returns null on ParseException.
   */
  private Long getTimestamp(Property prop) {
    Long result = null;
    String strTimeZone = "";

    try {
      String strDate = prop.getValue();

      // An all-day DATE such as yyyyMMdd becomes UTC midnight. getAllDay looks at DTSTART, so
      // DTEND is treated with the same date kind.
      if (getAllDay()) {
        strDate += "T000000Z";
      }

      Parameter propTZ = prop.getParameter(Parameter.TZID);

      if (propTZ != null) {
        strTimeZone = propTZ.getValue();
      }


      // With a TZID, the wall-clock fields are read at fixed positions from yyyyMMddTHHmmss and
      // first taken as UTC, then the zone offset is subtracted. For example, T090000 in a zone at
      // +9h with no DST gives 00:00 UTC.
      if (!strTimeZone.equals("")) {
        java.util.TimeZone tz;
        Boolean bFound = false;

        int iYear = Integer.parseInt(strDate.substring(0, 4));
        int iMonth = Integer.parseInt(strDate.substring(4, 6)) - 1;
        int iDay = Integer.parseInt(strDate.substring(6, 8));
        int iHour = Integer.parseInt(strDate.substring(9, 11));
        int iMinute = Integer.parseInt(strDate.substring(11, 13));
        int iSecond = Integer.parseInt(strDate.substring(13, 15));

        tz = java.util.TimeZone.getTimeZone("UTC");

        java.util.Calendar cal = GregorianCalendar.getInstance(tz);

        cal.set(iYear, iMonth, iDay, iHour, iMinute, iSecond);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        result = cal.getTimeInMillis();

        //Check TimeZone ID Found
        String[] ids = java.util.TimeZone.getAvailableIDs();
        for (int i = 0; i < ids.length; i++) {
          bFound = bFound || ids[i].equals(strTimeZone);
        }

        if (bFound) {
          tz = java.util.TimeZone.getTimeZone(strTimeZone);
          result -= tz.getRawOffset();
          // The DST check uses the instant left after the raw offset is removed; when that instant
          // is in daylight time, the DST saving is subtracted as well.
          if (tz.inDaylightTime(new java.util.Date(result))) {
            result -= tz.getDSTSavings();
          }
        } else {
          // For an unknown TZID, mTimeZone's offsets are used if it is set; otherwise ical4j
          // parses the string without zone information.
          if (mTimeZone != null) {
            result -= mTimeZone.getRawOffset();
            if (mTimeZone.inDaylightTime(new java.util.Date(result))) {
              result -= mTimeZone.getDSTSavings();
            }
          } else {
            result = (new DateTime(strDate)).getTime();
          }
        }
      } else if (strDate.endsWith("Z")) {
        result = (new DateTime(strDate)).getTime();
      } else {
        result = (new DateTime(strDate).getTime());
      }
    } catch (ParseException e) {
      e.printStackTrace();
      DebugUtils.e(getClass().getSimpleName(), e);
    }

    return result;
  }

  /**
   * Returns 0 when there is no DTSTART. As a side effect it records the TZID in mstrTimeZoneStart,
   * and keeps the previous value when DTSTART has none.
   */
  public long getStartTime() {
    long result = 0;
    Property prop = mComponent.getProperty(Property.DTSTART);

    if (prop != null) {

      Parameter propTZ = prop.getParameter(Parameter.TZID);
      if (propTZ != null) {
        mstrTimeZoneStart = propTZ.getValue();
      }
      result = getTimestamp(prop);
    }

    return result;
  }

  /**
   * DTEND wins over DURATION. Returns 0 when both are missing.
   */
  public long getEndTime() {
    Property propDtEnd = mComponent.getProperty(Property.DTEND);
    Property propDuration = mComponent.getProperty(Property.DURATION);

    long result = 0;
    if (propDtEnd != null) {
      Parameter propTZ = propDtEnd.getParameter(Parameter.TZID);
      if (propTZ != null) {
        mstrTimeZoneEnd = propTZ.getValue();
      }
      result = getTimestamp(propDtEnd);
    } else if (propDuration != null) {
      long lStartTime = getStartTime();
      String strDuration = propDuration.getValue();
      Dur dur = new Dur(strDuration);
      // Adds DURATION to the start time; the days and weeks terms use long arithmetic. For
      // example, PT1H30M gives start plus 5,400,000 ms. The Dur sign is not read.
      result = lStartTime + (dur.getSeconds() * 1000)
          + (dur.getMinutes() * 60 * 1000)
          + (dur.getHours() * 60 * 60 * 1000)
          + (dur.getDays() * 60 * 60 * 24 * 1000L)
          + (dur.getWeeks() * 60 * 60 * 24 * 7 * 1000L);
      // getStartTime ran just above, so the end zone copies the TZID recorded for the start.
      mstrTimeZoneEnd = mstrTimeZoneStart;
    }

    return result;
  }

  private String getTimeZoneStart() {
    String result = "GMT";

    if (!mstrTimeZoneStart.equals(""))
      result = mstrTimeZoneStart;

    return result;
  }

  private String getTimeZoneEnd() {
    String result = "GMT";

    if (!mstrTimeZoneEnd.equals(""))
      result = mstrTimeZoneEnd;

    return result;

  }

  /**
   * Uses the TZID of the first VTIMEZONE in mVCalendar and ignores DTSTART's own TZID parameter.
   * It falls back to the device zone when there is no calendar, no VTIMEZONE, a blank id, or any
   * exception.
   */
  private String getTimeZoneId() {
    String timeZoneId;

    try {
      if (mVCalendar != null) {
        VTimeZone timeZone = (VTimeZone) mVCalendar.getComponent(Component.VTIMEZONE);
        if (timeZone != null) {
          timeZoneId = timeZone.getTimeZoneId().getValue();
          if (StringUtils.isBlank(timeZoneId)) {
            timeZoneId = Time.getCurrentTimezone();
          }

        } else {
          timeZoneId = Time.getCurrentTimezone();
        }
      } else {
        timeZoneId = Time.getCurrentTimezone();
      }
    } catch (Exception e) {
      DebugUtils.e(getClass().getSimpleName(), e);
      timeZoneId = Time.getCurrentTimezone();
    }

    return timeZoneId;
  }

  /**
   * An existing DURATION is returned verbatim; otherwise an ISO duration string is built from the
   * start and end times.
   */
  private String getDuration() {
    String result;
    Property propDuration = mComponent.getProperty(Property.DURATION);
    if (propDuration != null) {
      result = propDuration.getValue();
    } else {
      result = "P";
      long lStartTime = getStartTime();
      long lEndTime = getEndTime();
      // Reached only when DURATION is absent. Without DTEND, an all-day event lasts one day and a
      // timed event lasts zero.
      if (mComponent.getProperty(Property.DTEND) == null) {
        lEndTime = mAllDay ? lStartTime + 24 * 60 * 60 * 1000L : lStartTime;
      }
      // The difference is split into days, hours, minutes and seconds with integer arithmetic. For
      // example, 5400 s gives "PT1H30M0S", 93600 s gives "P1DT2H0M0S", and an all-day span of
      // 86400 s gives "P1D".
      long differenceSeconds = (lEndTime - lStartTime) / 1000;

      int durationDays = (int) Math.ceil(differenceSeconds / 24 / 60 / 60);
      int durationHours = (int) Math.ceil((differenceSeconds - (durationDays * 24 * 60 * 60)) / 60 / 60);
      int durationMinutes = (int) Math.ceil((differenceSeconds - (durationDays * 24 * 60 * 60) - (durationHours * 60 * 60)) / 60);
      int durationSeconds = (int) (differenceSeconds - (durationDays * 24 * 60 * 60) - (durationHours * 60 * 60) - (durationMinutes * 60));

      if (durationDays > 0) result += String.valueOf(durationDays) + "D";
      // All-day durations keep only the day part; timed ones always carry hours, minutes and
      // seconds, even when they are zero.
      if (!mAllDay) {
        result += "T";
        result += String.valueOf(durationHours) + "H";
        result += String.valueOf(durationMinutes) + "M";
        result += String.valueOf(durationSeconds) + "S";
      }
    }
    return result;
  }

  /**
   * An event is all-day when DTSTART is a plain DATE rather than a DateTime, as with VALUE=DATE.
   * DTSTART must exist, because getStartDate is dereferenced without a check.
   */
  public boolean getAllDay() {
    boolean allDay = false;

    if (mAllDay) {
      allDay = mAllDay;

    } else {
      Date start = ((VEvent) mComponent).getStartDate().getDate();

      if (start instanceof DateTime) {
        allDay = false;
      } else {
        allDay = true;
      }

      mAllDay = allDay;
    }

    return allDay;
  }
}
