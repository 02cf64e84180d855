package net.daum.android.solcalendar;

import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.solcalendar.calendar.SimpleComponent;

/**
 * Shows the found components; an empty result shows the empty message.
 */
class SearchResultCallback implements Runnable {
    private final SearchActivity activity;
    private final ArrayList<SimpleComponent> components;
    private final Time start;
    private final Time end;

    SearchResultCallback(SearchActivity activity, ArrayList<SimpleComponent> components, Time start, Time end) {
        this.activity = activity;
        this.components = components;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        // The keyword was cleared while this search ran: the empty list stays.
        if (TextUtils.isEmpty(activity.keywordView.getText())) {
            return;
        }
        activity.progressBar.setVisibility(View.GONE);
        activity.resultAdapter.populate(components, start, end, true);
        activity.resultList.setEmptyMessageText(activity.getString(R.string.event_list_empty));
    }
}
