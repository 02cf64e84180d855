package net.daum.android.solcalendar;

import net.daum.android.solcalendar.share.ServiceClickListener;
import net.daum.android.solcalendar.share.ShareService;

/**
 * Shares the goal image to the service tapped in the share bar.
 */
class ShareServiceClickListener implements ServiceClickListener {
    private final GoalShareActivity activity;

    ShareServiceClickListener(GoalShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void apply(ShareService service) {
        activity.shareTo(service);
    }
}
