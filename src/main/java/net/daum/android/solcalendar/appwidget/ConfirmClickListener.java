/*
 * Wires the confirm button to the activity's onConfirm; the listener only forwards the click and
 * keeps no state of its own.
 */
package net.daum.android.solcalendar.appwidget;

import android.view.View;

/** Saves the settings screen's choices. */
class ConfirmClickListener implements View.OnClickListener {
    private final TasksAppWidgetConfigurationActivity activity;

    ConfirmClickListener(TasksAppWidgetConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onConfirm();
    }
}
