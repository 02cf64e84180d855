package net.daum.android.solcalendar.appwidget;

import android.widget.RadioGroup;

/** A preset font size button moves the font size seek bar to its size. */
class FontSizeGroupCheckListener implements RadioGroup.OnCheckedChangeListener {
    private final TasksAppWidgetConfigurationActivity activity;

    FontSizeGroupCheckListener(TasksAppWidgetConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int fontSize = activity.radioIdToFontSize(checkedId);
        if (fontSize > 0) {
            activity.fontSizeSeeker.setProgress(fontSize);
        }
    }
}
