/*
 * Turns a colour radio choice into the activity's colour: getViewColor maps the checked button id
 * to a colour, and setColor applies it.
 */
package net.daum.android.solcalendar.appwidget;

import android.widget.RadioGroup;

/** Shows the colour of the checked button on the previews. */
class ColorGroupCheckListener implements RadioGroup.OnCheckedChangeListener {
    private final TasksAppWidgetConfigurationActivity activity;

    ColorGroupCheckListener(TasksAppWidgetConfigurationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        activity.setColor(activity.getViewColor(checkedId));
    }
}
