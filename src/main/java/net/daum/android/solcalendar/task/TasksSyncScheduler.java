/*
 * Receives provider-change and sync broadcasts and turns them into sync requests for the tasks
 * authority. A PROVIDER_CHANGED broadcast sets a one-minute alarm that sends a SYNC action back to
 * this receiver. The SYNC broadcast then loads the stored task accounts and asks the system to
 * sync each one marked syncable.
 */
package net.daum.android.solcalendar.task;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.List;

import net.daum.android.solcalendar.util.Logger;

public class TasksSyncScheduler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("onReceive: " + intent);
        final String action = intent.getAction();
        if ("android.intent.action.PROVIDER_CHANGED".equals(action)) {
		    scheduleSync(context);
        } else if ("android.intent.action.SYNC".equals(action)) {
            syncAllAccounts(context);
        }
    }
	
    private void scheduleSync(Context context) {
		Logger.debug("scheduleSync");
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			Logger.error("Failed to schedule sync: null alarm manager!");
			return;
		}
		Intent intent = new Intent(context, TasksSyncScheduler.class);
		intent.setAction("android.intent.action.SYNC");
		
		// The request code, component and action are the same each time, so this is one
		// PendingIntent; setting it again replaces the pending alarm, and a burst of changes
		// yields one sync a minute after the last change.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		long time = SystemClock.elapsedRealtime()
				+ 60 * DateUtils.SECOND_IN_MILLIS;
		// ELAPSED_REALTIME does not wake the device; an alarm that comes due during sleep is
		// delivered when the device next wakes.
		am.set(AlarmManager.ELAPSED_REALTIME, time, pi);

		Logger.debug("Success to schedule sync at: " + time);
	}

    private void syncAllAccounts(Context context) {
        Logger.debug("requestSync");
        final Account[] accounts = getAccounts(context);
        requestAccountSync(accounts);
    }

    private Account[] getAccounts(Context context) {
        final List<TaskAccount> result = TaskAlertDao.loadAccounts(context);
        // A null account list is treated as empty, which gives a zero-length array.
        final int size = result == null ? 0 : result.size();
        final Account[] accounts = new Account[size];
        if (size > 0) {
            int i = 0;
            for (final TaskAccount account : result) {
                accounts[i] = new Account(
                    account.getAccountName(), account.getAccountType());
                ++i;
            }
        }
        return accounts;
    }

    private void requestAccountSync(Account... accounts) {
        if (accounts.length == 0) {
            Logger.debug("no accounts to sync.");
            return;
        }
        final Bundle extras = new Bundle(1);
        // The manual flag makes the sync framework treat this as a user-requested sync rather than
        // an automatic one.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        for (final Account account : accounts) {
            // getIsSyncable returns a positive value for syncable, 0 for not syncable and a
            // negative value when unknown; only positive values get a sync request.
            final boolean syncable = ContentResolver.getIsSyncable(
                account, "net.daum.android.solcalendar.tasks") > 0;
            if (syncable) {
                Logger.debug("request sync for account: " + account);
                ContentResolver.requestSync(
                    account, "net.daum.android.solcalendar.tasks", extras);
            } else {
                Logger.debug("skip not syncable account: " + account);
            }
        }
    }
}
