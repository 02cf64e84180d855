/*
 * Reads the broadcast action through readAction, looks up the RetentionStrategy for it and applies
 * that strategy. A null action or a missing strategy is ignored.
 */
package net.daum.android.solcalendar;

import android.content.Context;
import android.content.Intent;

import net.daum.android.solcalendar.util.Logger;

public class RetentionReceiver extends AbstractReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = readAction(context, intent);

        if (action == null)
            return;

        RetentionStrategy strategy = RetentionStrategy.find(context, action);

        if (strategy != null) {
            Logger.debug("strategy : " + strategy);
            strategy.apply(context, action);
        }
    }
}
