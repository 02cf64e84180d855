// Stand-in for Google Analytics' install-referrer receiver (not served by any registry): the campaign
// referrer is only written to android.util.Log; nothing is sent.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CampaignTracking", "referrer=" + intent.getStringExtra("referrer"));
    }
}
