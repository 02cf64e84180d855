package net.daum.android.solcalendar;

import android.app.Activity;
import android.content.Intent;

import net.daum.android.solcalendar.calendar.SimpleComponent;
import net.daum.android.solcalendar.calendar.SimpleTask;
import net.daum.android.solcalendar.widget.AdapterListener;

/**
 * A tapped result is returned in pick mode, as the picker returns its pick; otherwise an event
 * opens its details and a task its page on the component screen.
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
        } else if (component instanceof SimpleTask) {
            activity.startActivity(ComponentActivity.createComponentIntent(activity, Intent.ACTION_VIEW, component.getId()));
        } else {
            activity.startActivity(EventInfoActivity.newLaunchIntent(activity, component.getId(),
                    component.getStart(), component.getEnd()));
        }
    }
}
