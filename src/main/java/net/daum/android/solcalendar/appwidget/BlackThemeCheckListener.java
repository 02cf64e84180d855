/*
 * Pairs with WhiteThemeCheckListener on the configuration activity's theme buttons.
 */
package net.daum.android.solcalendar.appwidget;

import android.widget.CompoundButton;

/** Choosing the black theme drops the white one. */
class BlackThemeCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final TasksAppWidgetConfigurationActivity activity;

    BlackThemeCheckListener(TasksAppWidgetConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a check acts. The unchecked call that setChecked(false) sets off in the white
        // listener does nothing, so the two listeners never bounce back and forth.
        if (isChecked) {
            activity.whiteThemeButton.setChecked(false);
        }
    }
}
