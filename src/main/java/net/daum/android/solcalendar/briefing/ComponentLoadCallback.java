/*
 * Receives every task, done ones included, and hands them to the adapter, which copies and sorts
 * them as the goals to choose from and marks part 2 loaded.
 */
package net.daum.android.solcalendar.briefing;

import java.util.List;

import net.daum.android.solcalendar.calendar.CalendarItem;
import net.daum.android.solcalendar.task.TaskAlertDao;

/**
 * All tasks, done ones too: the goals to choose from.
 */
class ComponentLoadCallback implements TaskAlertDao.LoadCallback {
    private final BriefingActivity activity;

    ComponentLoadCallback(BriefingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(List<CalendarItem> items) {
        activity.adapter.setComponents(items);
    }
}
