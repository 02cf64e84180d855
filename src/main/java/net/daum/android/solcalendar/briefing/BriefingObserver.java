package net.daum.android.solcalendar.briefing;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reloads the briefing when events, holidays or tasks change.
 */
class BriefingObserver extends ContentObserver {
    private final BriefingActivity activity;

    BriefingObserver(BriefingActivity activity) {
        super(new Handler());
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.reload();
    }
}
