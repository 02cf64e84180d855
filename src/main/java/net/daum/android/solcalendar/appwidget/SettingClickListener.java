/*
 * Forwards a tap on the countdown menu's settings entry to the menu activity's openConfiguration;
 * the clicked view is not looked at.
 */
package net.daum.android.solcalendar.appwidget;

import android.view.View;

/** The countdown menu's settings entry. */
class SettingClickListener implements View.OnClickListener {
    private final TasksAppWidgetMenuActivity activity;

    SettingClickListener(TasksAppWidgetMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openConfiguration();
    }
}
