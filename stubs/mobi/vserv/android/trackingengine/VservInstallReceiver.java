// Stand-in for Vserv's install-tracking receiver (an ad SDK no registry serves): the campaign
// referrer is only written to android.util.Log; nothing is sent.
package mobi.vserv.android.trackingengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VservInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("VservInstall", "referrer=" + intent.getStringExtra("referrer"));
    }
}
