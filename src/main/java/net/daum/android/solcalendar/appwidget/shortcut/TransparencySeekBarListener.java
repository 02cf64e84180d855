/*
 * On every progress change, whether from a drag or set in code, asks the 4x1 shortcut
 * configuration activity to redraw its previews; the progress value itself is not passed on.
 */
package net.daum.android.solcalendar.appwidget.shortcut;

import android.widget.SeekBar;

/**
 * Redraws the style previews as the transparency moves.
 */
class TransparencySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final AppWidgetShortcut4x1ConfigurationActivity activity;

    TransparencySeekBarListener(AppWidgetShortcut4x1ConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.updatePreviews();
    }

    /**
     * Touch start and end need nothing, because every step already redrew.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
