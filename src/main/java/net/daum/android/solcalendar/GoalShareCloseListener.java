/*
 * Any view given this listener finishes the GoalShareActivity passed to its constructor; no result
 * is set before finishing.
 */
package net.daum.android.solcalendar;

import android.view.View;

/**
 * Closes the goal share screen.
 */
class GoalShareCloseListener implements View.OnClickListener {
    private final GoalShareActivity activity;

    GoalShareCloseListener(GoalShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
