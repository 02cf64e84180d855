/*
 * Shows the inherited warning icon only when the device has no accounts at all; Google accounts
 * are checked first and all accounts are the fallback.
 */
package net.daum.android.solcalendar.settings;

import android.accounts.Account;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.solcalendar.account.AccountUtil;

public class SyncedAccountsPreference extends WarningPreference {

	public SyncedAccountsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	int getWarningVisibility() {
		Context context = getContext();
		ArrayList<Account> googleAccounts = AccountUtil.getAccountsByType(context, "com.google");
		// Any Google account is enough; otherwise every account counts, so the icon becomes GONE
		// as soon as one account exists.
		ArrayList<Account> accounts = googleAccounts.isEmpty() ? AccountUtil.getAllAccounts(context) : googleAccounts;
		return accounts.isEmpty() ? View.VISIBLE : View.GONE;
	}

}
