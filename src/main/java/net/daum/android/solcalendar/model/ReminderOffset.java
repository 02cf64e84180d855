package net.daum.android.solcalendar.model;

/**
 * One reminder of a task: minutes before the task's due time. A task without a due time counts
 * back from defaultDue (the epoch, in the same UTC clock fields as a due), so a reminder at a fixed
 * instant of such a task is written as a negative offset.
 */
public class ReminderOffset {
  public static long defaultDue = 0;

  public int minutes;

  public ReminderOffset(int minutes) {
    this.minutes = minutes;
  }

  @Override
  public String toString() {
    return Integer.toString(minutes);
  }
}
