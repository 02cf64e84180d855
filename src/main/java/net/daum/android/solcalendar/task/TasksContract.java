package net.daum.android.solcalendar.task;

import android.net.Uri;

/**
 * URIs and columns of the tasks provider (TasksContentProvider). A write whose URI carries
 * caller_is_syncadapter=true is the sync adapter's: it is neither marked dirty nor soft-deleted
 * and does not schedule a sync.
 */
public final class TasksContract {
    public static final String AUTHORITY = "net.daum.android.solcalendar.tasks";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /** Broadcast by the alarms the provider sets; data is reminderUri/<fire time in ms>. */
    public static final String ACTION_TASK_REMINDER = "net.daum.android.solcalendar.action.TASK_REMINDER";
    public static final Uri reminderUri = Uri.withAppendedPath(AUTHORITY_URI, "reminder");

    /** The task rows (TaskList). */
    public static final class Tasks {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tasks");
        public static final String _ID = "_id";
        /** _id of the TaskAccount the task syncs with; 0 for a task kept on the phone only. */
        public static final String ACCOUNT_ID = "account_id";
        public static final String TITLE = "title";
        /** Note text, with the reminders NoteReminderParser writes. */
        public static final String NOTES = "notes";
        /** Due day and time in UTC clock fields; Long.MAX_VALUE = none. */
        public static final String DUE = "due";
        /** When the task was done (ms); Long.MAX_VALUE = open. */
        public static final String COMPLETED = "completed";
        public static final String DIRTY = "dirty";
        public static final String DELETED = "deleted";
        /** The server's UID, href and ETag of the task, null until it is on the server. */
        public static final String SYNC_ID = "sync_id";
        public static final String HREF = "href";
        public static final String ETAG = "etag";
    }

    /** The task accounts (TaskAccount): each names an Android account of the app's CalDAV type. */
    public static final class Accounts {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "accounts");
        public static final String ACCOUNT_NAME = "account_name";
        public static final String ACCOUNT_TYPE = "account_type";
    }

    /** Checklist lines of a task (TaskSubitem). */
    public static final class Subitems {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "subitems");
        public static final String TASK_ID = "task_id";
        public static final String TITLE = "title";
        public static final String COMPLETED = "completed";
    }

    /** The reminders of the tasks (TaskAlert), one row per reminder. */
    public static final class Alerts {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "alerts");
        public static final String TASK_ID = "task_id";
        public static final String DUE = "due";
        public static final String ALARM_TIME = "alarmTime";
        /** 0 scheduled, 1 fired (alerts.AlertUtils' states). */
        public static final String STATE = "state";
    }

    public static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CALLER_IS_SYNCADAPTER, "true").build();
    }

    private TasksContract() {
    }
}
