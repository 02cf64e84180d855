/*
 * Passes the transparency bar's raw progress to the activity's setTransparency on every change,
 * whether or not the user made it, so setting the bar from code also refreshes the previews. Touch
 * start and stop are ignored.
 */
package net.daum.android.solcalendar.appwidget;

import android.widget.SeekBar;

/** Shows the chosen transparency on the previews. */
class TransparencyChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final TasksAppWidgetConfigurationActivity activity;

    TransparencyChangeListener(TasksAppWidgetConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.setTransparency(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
