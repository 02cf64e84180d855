/*
 * Static helpers over the tasks provider, all going through a ContentResolver. The alert rows of
 * one task are read, inserted and deleted, and task accounts are listed and added without
 * duplicates. Task rows become SimpleTask items through one query method that both loaders and
 * findItem share. The load methods run the query on the calling thread and call the callback
 * before they return. Most calls use the application's resolver, while the account methods use the
 * given context's.
 */
package net.daum.android.solcalendar.task;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.calendar.SimpleTask;
import net.daum.android.solcalendar.model.NoteReminderParser;
import net.daum.android.solcalendar.task.TasksContract.Accounts;
import net.daum.android.solcalendar.task.TasksContract.Alerts;
import net.daum.android.solcalendar.task.TasksContract.Tasks;

/**
 * Reads and writes the tasks provider for the app: alert rows, task accounts and tasks as
 * CalendarItems. It goes through the provider's URIs, so the provider may call it from inside its
 * own writes.
 */
public class TaskAlertDao {
    /**
     * Column order matters, because getAlerts reads these by position 0 to 4.
     */
    private static final String[] ALERT_PROJECTION = { "_id", Alerts.TASK_ID, Alerts.DUE, Alerts.ALARM_TIME, Alerts.STATE };
    /**
     * load reads these by position, so notes is index 2 and due is index 3.
     */
    private static final String[] TASK_PROJECTION = { Tasks._ID, Tasks.TITLE, Tasks.NOTES, Tasks.DUE, Tasks.COMPLETED };

    /** Receives the tasks a load found. */
    public interface LoadCallback {
        void onLoaded(List<CalendarItem> items);
    }

    private static ContentResolver resolver() {
        return CalendarApplication.getInstance().getContentResolver();
    }

    public static int deleteAlertsForTask(long taskId) {
        return resolver().delete(Alerts.CONTENT_URI, Alerts.TASK_ID + "=?", new String[] { Long.toString(taskId) });
    }

    public static TaskAlert[] getAlerts(long taskId) {
        List<TaskAlert> alerts = new ArrayList<TaskAlert>();
        Cursor c = resolver().query(Alerts.CONTENT_URI, ALERT_PROJECTION, Alerts.TASK_ID + "=?",
                new String[] { Long.toString(taskId) }, null);
        try {
            while (c.moveToNext()) {
                TaskAlert alert = new TaskAlert();
                alert.setId(c.getLong(0));
                alert.setTaskId(c.getLong(1));
                alert.setDue(c.getLong(2));
                alert.setAlarmTime(c.getLong(3));
                alert.setState(c.getInt(4));
                alerts.add(alert);
            }
        } finally {
            c.close();
        }
        return alerts.toArray(new TaskAlert[alerts.size()]);
    }

    public static void insertAlert(TaskAlert alert) {
        ContentValues values = new ContentValues();
        values.put(Alerts.TASK_ID, alert.getTaskId());
        values.put(Alerts.DUE, alert.getDue());
        values.put(Alerts.ALARM_TIME, alert.getAlarmTime());
        values.put(Alerts.STATE, alert.getState());
        // The generated id is parsed from the URI the insert returns and written back into the
        // alert.
        alert.setId(ContentUris.parseId(resolver().insert(Alerts.CONTENT_URI, values)));
    }

    /**
     * @return the ids of the rows removed
     */
    public static long[] deleteAlerts(TaskAlert[] alerts) {
        // The array is sized for the case where every delete succeeds. Only ids whose delete
        // removed a row are kept, and the copy trims the array. Example: of three alerts where the
        // second is already gone, the two others' ids are returned. An alert listed twice is
        // counted once, since the second delete finds no row.
        long[] removed = new long[alerts.length];
        int count = 0;
        for (TaskAlert alert : alerts) {
            if (resolver().delete(ContentUris.withAppendedId(Alerts.CONTENT_URI, alert.getId()), null, null) > 0) {
                removed[count++] = alert.getId();
            }
        }
        long[] ids = new long[count];
        System.arraycopy(removed, 0, ids, 0, count);
        return ids;
    }

    public static List<TaskAccount> loadAccounts(Context context) {
        List<TaskAccount> accounts = new ArrayList<TaskAccount>();
        Cursor c = context.getContentResolver().query(Accounts.CONTENT_URI,
                new String[] { "_id", Accounts.ACCOUNT_NAME, Accounts.ACCOUNT_TYPE }, null, null, null);
        try {
            while (c.moveToNext()) {
                accounts.add(new TaskAccount(c.getLong(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return accounts;
    }

    /** Stores the Android account as a task account, unless it is stored already. */
    public static void storeAccount(Context context, Account account) {
        // Name and type are compared against every stored account, so the same name under another
        // type is stored as a separate account.
        for (TaskAccount stored : loadAccounts(context)) {
            if (account.name.equals(stored.getAccountName()) && account.type.equals(stored.getAccountType())) {
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put(Accounts.ACCOUNT_NAME, account.name);
        values.put(Accounts.ACCOUNT_TYPE, account.type);
        context.getContentResolver().insert(Accounts.CONTENT_URI, values);
    }

    /**
     * @return the task, or null when there is none or it is deleted
     */
    public static CalendarItem findItem(long id) {
        // findItem and findTask run the same query filtered by _id and take the first row.
        List<CalendarItem> items = load(Tasks._ID + "=?", new String[] { Long.toString(id) });
        return items.isEmpty() ? null : items.get(0);
    }

    public static CalendarItem findTask(long id) {
        return findItem(id);
    }

    /** Watches every table of the tasks provider. */
    public static void registerObserver(ContentObserver observer) {
        // Descendant notification is on, so changes under any path of the authority reach the
        // observer.
        resolver().registerContentObserver(TasksContract.AUTHORITY_URI, true, observer);
    }

    public static void unregisterObserver(ContentObserver observer) {
        resolver().unregisterContentObserver(observer);
    }

    /** All tasks, done ones included, by due. */
    public static void loadComponents(LoadCallback callback) {
        callback.onLoaded(load(null, null));
    }

    /** The open tasks, by due. */
    public static void loadTasks(LoadCallback callback) {
        // A completed value of exactly Long.MAX_VALUE, the column's default in TaskList, marks an
        // open task.
        callback.onLoaded(load(Tasks.COMPLETED + "=?", new String[] { Long.toString(Long.MAX_VALUE) }));
    }

    private static List<CalendarItem> load(String selection, String[] args) {
        List<CalendarItem> items = new ArrayList<CalendarItem>();
        // Tasks sort by due, then by _id, so a task left at the default due of Long.MAX_VALUE
        // comes last.
        Cursor c = resolver().query(Tasks.CONTENT_URI, TASK_PROJECTION, selection, args, Tasks.DUE + "," + Tasks._ID);
        try {
            while (c.moveToNext()) {
                SimpleTask task = new SimpleTask(c.getLong(0), c.getString(1), c.getLong(3));
                // Only the first part of the split notes becomes the item's note.
                task.setNote(NoteReminderParser.splitNotes(c.getString(2)).first);
                // Any completed value other than Long.MAX_VALUE counts as done, whatever time it
                // holds.
                task.setCompleted(c.getLong(4) != Long.MAX_VALUE);
                items.add(task);
            }
        } finally {
            c.close();
        }
        return items;
    }
}
