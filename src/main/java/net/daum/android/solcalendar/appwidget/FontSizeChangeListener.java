package net.daum.android.solcalendar.appwidget;

import android.widget.SeekBar;

/** Shows the font size of the free seek bar on the previews and the preset buttons. */
class FontSizeChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final TasksAppWidgetConfigurationActivity activity;

    FontSizeChangeListener(TasksAppWidgetConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.setFontSize(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
