package net.daum.android.solcalendar.briefing;

import android.view.View;
import android.widget.AbsListView;

import net.daum.android.solcalendar.R;

/**
 * The write button over the list steps aside while the list scrolls and comes back when it rests,
 * when today has schedules.
 */
class BriefingScrollListener implements AbsListView.OnScrollListener {
    private final BriefingActivity activity;

    BriefingScrollListener(BriefingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean show = scrollState == SCROLL_STATE_IDLE && activity.adapter.getScheduleCount() > 0;
        activity.findViewById(R.id.briefing_write).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
