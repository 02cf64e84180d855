/*
 * Any view given this listener finishes the GoalGuideActivity passed to its constructor; no result
 * is set before finishing.
 */
package net.daum.android.solcalendar;

import android.view.View;

/**
 * Closes the goal guide.
 */
class GoalGuideCloseListener implements View.OnClickListener {
    private final GoalGuideActivity activity;

    GoalGuideCloseListener(GoalGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
