/*
 * Passes the tasks that TaskAlertDao loads to the briefing adapter, together with the activity's
 * Julian day for today, which the adapter uses to decide which tasks count as due.
 */
package net.daum.android.solcalendar.briefing;

import java.util.List;

import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.task.TaskAlertDao;

/**
 * The open tasks; the adapter keeps those due by today.
 */
class TaskLoadCallback implements TaskAlertDao.LoadCallback {
    private final BriefingActivity activity;

    TaskLoadCallback(BriefingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(List<CalendarItem> items) {
        activity.adapter.setTasks(items, activity.getTodayJulianDay());
    }
}
