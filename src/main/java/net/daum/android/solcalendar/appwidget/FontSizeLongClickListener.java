package net.daum.android.solcalendar.appwidget;

import android.view.View;

/** A long press on the font size label shows or hides the free font size seek bar. */
class FontSizeLongClickListener implements View.OnLongClickListener {
    private final TasksAppWidgetConfigurationActivity activity;

    FontSizeLongClickListener(TasksAppWidgetConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean shown = activity.fontSizeSeeker.getVisibility() == View.VISIBLE;
        activity.fontSizeSeeker.setVisibility(shown ? View.GONE : View.VISIBLE);
        return true;
    }
}
