package net.daum.android.solcalendar;

import android.app.Activity;

import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.calendar.SimpleTask;
import net.daum.android.solcalendar.widget.AdapterListener;

/**
 * A tapped result is returned in pick mode, as the picker returns its pick; otherwise an event
 * opens its details. This version has no task screen, so a task opens nothing.
 */
class SearchResultListener implements AdapterListener {
    private final SearchActivity activity;

    SearchResultListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(SimpleComponent component) {
        if (activity.pickMode) {
            activity.setResult(Activity.RESULT_OK, AgendaListenerImpl.createResult(component));
            activity.finish();
        } else if (!(component instanceof SimpleTask)) {
            activity.startActivity(EventInfoActivity.newLaunchIntent(activity, component.getId(),
                    component.getStart(), component.getEnd()));
        }
    }
}
