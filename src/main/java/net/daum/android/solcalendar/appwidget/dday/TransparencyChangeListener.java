/*
 * On every progress change, whether from a drag or set in code, asks the D-day configuration
 * activity to restyle all its previews; the progress value is ignored, since styleAllViews takes
 * no argument.
 */
package net.daum.android.solcalendar.appwidget.dday;

import android.widget.SeekBar;

/**
 * Restyles the style previews as the transparency moves.
 */
class TransparencyChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final AppWidgetDdayConfigurationActivity activity;

    TransparencyChangeListener(AppWidgetDdayConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.styleAllViews();
    }

    /**
     * Touch start and end need nothing, because every step already restyled.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
