/*
 * Holds one calendar's account, access level, display name, color, owner and reminder settings,
 * and checks that access level against the CalendarContract levels. An id of -1 is the default for
 * a model that has not yet been given an id.
 */
package net.daum.android.solcalendar.model;

import android.provider.CalendarContract.Calendars;

import java.io.Serializable;

public final class CalendarModel implements Serializable, Cloneable {
  public long id = -1;
  public String accountName;
  public String accountType;
  public int calendarAccessLevel;
  public boolean canOrganizerRespond;
  public String calendarDisplayName;
  public int calendarColor;
  public String ownerAccount;
  public String allowedReminders = "1";
  public int ownerAttendeeId = -1;

  public CalendarModel() {
  }

  /**
   * Copies every field except allowedReminders, which keeps its default of "1".
   */
  public CalendarModel(CalendarModel another) {
    this.id = another.id;
    this.accountName = another.accountName;
    this.accountType = another.accountType;

    this.calendarAccessLevel = another.calendarAccessLevel;
    this.canOrganizerRespond = another.canOrganizerRespond;

    this.calendarDisplayName = another.calendarDisplayName;
    this.calendarColor = another.calendarColor;
    this.ownerAccount = another.ownerAccount;
    this.ownerAttendeeId = another.ownerAttendeeId;
  }

  public boolean canModifyCalendar() {
    // A model whose id is still -1 can be edited at any access level; otherwise the level must be
    // at least CAL_ACCESS_CONTRIBUTOR.
    return calendarAccessLevel >= Calendars.CAL_ACCESS_CONTRIBUTOR || id == -1;
  }

  public boolean canAddReminders() {
    // Reminders are allowed at CAL_ACCESS_READ or any higher level.
    return calendarAccessLevel >= Calendars.CAL_ACCESS_READ;
  }

  public String toString(){
    String id = "id = " + this.id;
    String accountName = "accountName = " + this.accountName;
    String accountType = "accountType = " + this.accountType;
    String calendarAccessLevel = "calendarAccessLevel = " + this.calendarAccessLevel;
    String canOrganizerRespond = "canOrganizerRespond = " + this.canOrganizerRespond;
    String calendarDisplayName = "calendarDisplayName = " + this.calendarDisplayName;
    String calendarColor = "calendarColor = " + this.calendarColor;
    String ownerAccount = "ownerAccount = " + this.ownerAccount;

    // Prints one "name = value" pair per line, each ended by CRLF; allowedReminders and
    // ownerAttendeeId are not printed.
    return  id+"\r\n"+accountName+"\r\n"+accountType+
            "\r\n"+calendarAccessLevel+"\r\n"+canOrganizerRespond+
            "\r\n"+calendarDisplayName+"\r\n"+calendarColor+
            "\r\n"+ownerAccount+"\r\n";
  }
}
