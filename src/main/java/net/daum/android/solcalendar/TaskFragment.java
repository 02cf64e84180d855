package net.daum.android.solcalendar;

import android.net.Uri;

/**
 * The task page of ComponentActivity.
 */
public class TaskFragment extends ComponentFragment {
    public static final Uri CONTENT_URI = Uri.parse("content://net.daum.android.solcalendar.tasks/tasks");
}
