/*
 * Base broadcast receiver whose readAction checks the context, the intent and then its action in
 * turn. It logs an error and returns null at the first one that is missing or empty, so subclasses
 * only need to test the result for null.
 */
package net.daum.android.solcalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import net.daum.android.solcalendar.util.Logger;

public abstract class AbstractReceiver extends BroadcastReceiver {
    protected String readAction(Context context, Intent intent) {
        if (context == null) {
            Logger.e("context is null.");
            return null;
        }

        if (intent == null) {
            Logger.e("intent is null.");
            return null;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Logger.e("action is empty.");
            return null;
        }

        return action;
    }
}
