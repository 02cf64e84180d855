/*
 * Service without a binding interface; onBind always returns null, so nothing can bind to it.
 */
package net.daum.android.solcalendar.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
