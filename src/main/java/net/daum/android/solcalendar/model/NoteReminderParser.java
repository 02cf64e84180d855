package net.daum.android.solcalendar.model;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A task's reminders travel in its notes, so they survive a sync: the note text, then, on a last
 * line of their own, "[reminders:30,1440]" (minutes of each ReminderOffset).
 */
public class NoteReminderParser {
  private static final String PREFIX = "[reminders:";
  private static final String SUFFIX = "]";

  /**
   * first is the note text, second the reminder part ("30,1440"), or null when the notes carry none.
   */
  public static Pair<String, String> splitNotes(String notes) {
    if (notes == null) {
      return new Pair<String, String>("", null);
    }
    int start = notes.lastIndexOf(PREFIX);
    if (start < 0 || !notes.endsWith(SUFFIX) || (start > 0 && notes.charAt(start - 1) != '\n')) {
      return new Pair<String, String>(notes, null);
    }
    String text = notes.substring(0, start > 0 ? start - 1 : 0);
    return new Pair<String, String>(text, notes.substring(start + PREFIX.length(), notes.length() - SUFFIX.length()));
  }

  /**
   * The offsets of a reminder part; entries that are not whole numbers are skipped.
   */
  public static List<ReminderOffset> parseReminders(String reminders) {
    List<ReminderOffset> offsets = new ArrayList<ReminderOffset>();
    for (String minutes : TextUtils.split(reminders, ",")) {
      try {
        offsets.add(new ReminderOffset(Integer.parseInt(minutes.trim())));
      } catch (NumberFormatException e) {
        // not a reminder
      }
    }
    return offsets;
  }

  /**
   * The notes for a task with this text and these reminders; splitNotes reads them back.
   */
  public static String joinNotes(String text, List<ReminderOffset> reminders) {
    if (reminders == null || reminders.isEmpty()) {
      return text;
    }
    String part = PREFIX + TextUtils.join(",", reminders) + SUFFIX;
    return TextUtils.isEmpty(text) ? part : text + "\n" + part;
  }
}
