package net.daum.android.solcalendar.briefing;

import net.daum.android.solcalendar.briefing.pulltorefresh.PullToRefreshListView;

/**
 * A pull reloads the briefing; the refresh ends when the loads are back (AdapterLoadListener).
 */
class BriefingRefreshListener implements PullToRefreshListView.OnRefreshListener {
    private final BriefingActivity activity;

    BriefingRefreshListener(BriefingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshListView view) {
        activity.reload();
    }
}
