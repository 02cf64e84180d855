/*
 * Mirror of BlackThemeCheckListener for the white theme button.
 */
package net.daum.android.solcalendar.appwidget;

import android.widget.CompoundButton;

/** Choosing the white theme drops the black one. */
class WhiteThemeCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final TasksAppWidgetConfigurationActivity activity;

    WhiteThemeCheckListener(TasksAppWidgetConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acts only on a check, so the unchecked call that its own setChecked(false) causes in the
        // black listener ends there instead of looping back.
        if (isChecked) {
            activity.blackThemeButton.setChecked(false);
        }
    }
}
