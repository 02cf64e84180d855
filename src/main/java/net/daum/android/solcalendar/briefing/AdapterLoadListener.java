package net.daum.android.solcalendar.briefing;

/**
 * Hands each part the adapter got (1 events, 2 components, 4 tasks) to the briefing, and ends a
 * pull-to-refresh once all three are back.
 */
class AdapterLoadListener {
    private final BriefingActivity activity;

    AdapterLoadListener(BriefingActivity activity) {
        this.activity = activity;
    }

    void onLoaded(int part) {
        activity.markPartLoaded(part);
        if (activity.adapter.isLoaded()) {
            activity.briefingList.onRefreshComplete();
        }
    }
}
