package net.daum.android.solcalendar.alerts;

import android.app.IntentService;
import android.content.Intent;

import net.daum.android.solcalendar.EventInfoActivity;

/**
 * Dismisses fired alerts: all alerts of the events in "eventids" (long[]), or the one instance
 * "eventid"/"eventstart". With "shareevent" the share screen of that instance opens, with
 * "showevent" its detail screen.
 */
public class DismissAlarmsService extends IntentService {

    public DismissAlarmsService() {
        super("DismissAlarmsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long eventId = intent.getLongExtra("eventid", -1);
        long start = intent.getLongExtra("eventstart", -1);
        long end = intent.getLongExtra("eventend", -1);
        long[] eventIds = intent.getLongArrayExtra("eventids");
        if (eventIds != null) {
            AlertUtils.dismissAlerts(this, eventIds, -1);
        } else if (eventId != -1) {
            AlertUtils.dismissAlerts(this, new long[] { eventId }, start);
        }

        if (intent.getBooleanExtra("shareevent", false)) {
            startActivity(ShareEventResponseActivity.newLaunchIntent(this, eventId, start, end));
        } else if (intent.getBooleanExtra("showevent", false)) {
            Intent show = EventInfoActivity.newLaunchIntent(this, eventId, start, end);
            show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(show);
        }
    }
}
