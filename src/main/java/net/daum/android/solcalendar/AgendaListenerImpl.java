package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.Intent;

import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.widget.AdapterListener;

/**
 * The picked component goes back to the caller with its id and times.
 */
class AgendaListenerImpl implements AdapterListener {
    private final ComponentPickerActivity activity;

    AgendaListenerImpl(ComponentPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(SimpleComponent component) {
        activity.setResult(Activity.RESULT_OK, createResult(component));
        activity.finish();
    }

    /** The result of a pick (read by the D-day widget's setup). */
    static Intent createResult(SimpleComponent component) {
        return new Intent().putExtra("component_id", component.getId())
                .putExtra("beginTime", component.getStart())
                .putExtra("endTime", component.getEnd());
    }
}
