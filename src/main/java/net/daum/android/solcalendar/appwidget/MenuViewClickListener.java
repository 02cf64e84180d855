package net.daum.android.solcalendar.appwidget;

import android.view.View;

/** The countdown menu's first entry: the task's details, or writing one. */
class MenuViewClickListener implements View.OnClickListener {
    private final TasksAppWidgetMenuActivity activity;

    MenuViewClickListener(TasksAppWidgetMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openItem();
    }
}
