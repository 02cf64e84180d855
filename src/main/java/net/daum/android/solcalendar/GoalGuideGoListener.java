package net.daum.android.solcalendar;

import android.view.View;

/**
 * The guide's "go": this version sets a goal as a new event, so it opens the calendar's new-event
 * editor and closes the guide.
 */
class GoalGuideGoListener implements View.OnClickListener {
    private final GoalGuideActivity activity;

    GoalGuideGoListener(GoalGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(CalendarActivity.newLaunchIntent(activity, 5));
        activity.finish();
    }
}
