package net.daum.android.solcalendar.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The device's accounts as lists, whether or not their calendars sync (AccountInfo keeps the
 * syncable ones).
 */
public class AccountUtil {

    public static ArrayList<Account> getAccountsByType(final Context context, final String accountType) {
        return new ArrayList<Account>(Arrays.asList(AccountManager.get(context).getAccountsByType(accountType)));
    }

    public static ArrayList<Account> getAllAccounts(final Context context) {
        return new ArrayList<Account>(Arrays.asList(AccountManager.get(context).getAccounts()));
    }
}
