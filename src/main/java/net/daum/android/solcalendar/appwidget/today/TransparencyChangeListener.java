/*
 * On every progress change, goes through the activity's typeLayoutIds, finds each preview layout
 * and repaints its background from the style type stored in its tag, the new progress and the
 * currently selected colour.
 */
package net.daum.android.solcalendar.appwidget.today;

import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * Redraws the backgrounds of all style previews as the transparency moves.
 */
class TransparencyChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final AppWidgetTodayConfigActivity activity;

    TransparencyChangeListener(AppWidgetTodayConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each id must resolve to a ViewGroup in the activity's layout; a missing view makes
        // getTag throw a NullPointerException.
        for (int id : activity.typeLayoutIds) {
            ViewGroup preview = (ViewGroup) activity.findViewById(id);
            // The tag must hold an Integer style type; a tag of another type throws
            // ClassCastException.
            AppWidgetTodayView.setBackgroundEx(preview, (Integer) preview.getTag(), progress, activity.getSelectedColor());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
