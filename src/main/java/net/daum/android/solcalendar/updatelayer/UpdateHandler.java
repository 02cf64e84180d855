package net.daum.android.solcalendar.updatelayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The notice page's handler on the main thread (the screen builds it before it is attached; the
 * page sends it no messages yet).
 */
class UpdateHandler extends Handler {
    UpdateHandler(Activity activity) {
        super(Looper.getMainLooper());
    }
}
