package net.daum.android.solcalendar;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.daum.android.solcalendar.util.Logger;

/**
 * The end of an account set-up started from the account screen: an added account closes the
 * screen with RESULT_OK and the account in the data; a type that no authenticator takes is tried
 * again with the other type, if one is given. A cancelled set-up leaves the screen open.
 */
class AccountAddCallback implements AccountManagerCallback<Bundle> {
    private final Activity activity;
    private final String otherAccountType;

    AccountAddCallback(Activity activity, String otherAccountType) {
        this.activity = activity;
        this.otherAccountType = otherAccountType;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            Bundle result = future.getResult();
            activity.setResult(Activity.RESULT_OK, new Intent().putExtras(result));
            activity.finish();
        } catch (OperationCanceledException e) {
            Logger.debug("account set-up cancelled");
        } catch (Exception e) {
            Logger.error("account set-up failed", e);
            if (otherAccountType != null) {
                AccountManager.get(activity).addAccount(otherAccountType, null, null, null, activity, new AccountAddCallback(activity, null), null);
            }
        }
    }
}
