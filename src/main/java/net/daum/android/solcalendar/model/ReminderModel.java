package net.daum.android.solcalendar.model;

import java.io.Serializable;

/**
 * One reminder row of an event: minutes before the start and the method (1 = alert).
 */
public class ReminderModel implements Serializable {
  public int minutes;
  public int method;

  public ReminderModel(int minutes, int method) {
    this.minutes = minutes;
    this.method = method;
  }

  @Override
  public String toString() {
    return "ReminderModel[minutes=" + minutes + ", method=" + method + "]";
  }
}
