/*
 * Static helpers that tell the app's own accounts apart from other accounts, find accounts whose
 * calendar sync is switched on, and read sync state and per-account settings. Local and sync
 * accounts share one type string and differ only by name, so for the app's type the two
 * isOriginOwn checks never both return true. Sync status comes from a hidden platform class
 * reached by reflection. CalDAV settings come from AccountManager user data stored under the
 * UserDataKey strings.
 */
package net.daum.android.solcalendar.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.CalendarContract;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.daum.android.solcalendar.CalendarApplication;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.DeviceUtils;

public class AccountInfo {

    public static final int MAX_LIMIT_COUNT = 10;

    /**
     * Keys for string values kept in AccountManager user data on each account;
     * getCalDAVProviderType reads CALDAV_PROVIDER_TYPE.
     */
    public interface UserDataKey {

        String CALDAV_PROVIDER_TYPE = "USERDATA_CALDAV_PROVIDER_TYPE";
        String CALDAV_PROVIDER_TYPE_CUSTOM_ROOT_URL = "USERDATA_CALDAV_PROVIDER_TYPE_CUSTOM_ROOT_URL";
        String SYNC_RANGE_FUTURE = "USERDATA_SYNC_RANGE_FUTURE";
        String SYNC_RANGE_PAST = "USERDATA_SYNC_RANGE_PAST";

        String SYNC_LAST_TIME_IN_MILLIS = "SYNC_LAST_TIME_IN_MILLIS";
        String SYNC_FORCE_PROTECTED = "SYNC_FORCE_PROTECTED";
        String SYNC_INTERVAL_SECONDS = "SYNC_INTERVAL_SECONDS";
        String SYNC_IS_INITIAL = "SYNC_IS_INITIAL";
        String SYNC_SERVER_WINS = "SYNC_SERVER_WINS";

        String CALDAV_AUTH_SUCCEED = "CALDAV_AUTH_SUCCEED";
    }

    /**
     * Defaults for three of the UserDataKey entries, written as strings because AccountManager
     * user data stores only strings.
     */
    public interface UserDataDefault {

        String SYNC_IS_INITIAL = "true";
        String SYNC_FORCE_PROTECTED = "false";
        String CALDAV_AUTH_SUCCEED = "true";
    }

    public static final String ACCOUNT_TYPE = "net.daum.android.solcalendar";
    public static final String ACCOUNT_LOCAL_NAME = "SolCalendar";
    /**
     * Equals ACCOUNT_TYPE, so the local account is told apart from synced ones by its name alone.
     */
    public static final String ACCOUNT_LOCAL_TYPE = "net.daum.android.solcalendar";

    public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * True only for the account named SolCalendar with the app's type; the account must not be
     * null, since its fields are read directly.
     */
    public static final boolean isOriginOwnLocal(final Account account) {
        if ( ACCOUNT_LOCAL_NAME.equals(account.name) && ACCOUNT_LOCAL_TYPE.equals(account.type) ) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isOriginOwnLocal(final String accountName, final String accountType) {
        if ( ACCOUNT_LOCAL_NAME.equals(accountName) && ACCOUNT_LOCAL_TYPE.equals(accountType) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: Account("work", ACCOUNT_TYPE) gives true, while Account("SolCalendar",
     * ACCOUNT_TYPE) gives false because it is the local account; any other type gives false.
     */
    public static final boolean isOriginOwnSync(final Account account) {
        if ( ACCOUNT_TYPE.equals(account.type) && (AccountInfo.isOriginOwnLocal(account) == false) ) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isOriginOwnSync(final String accountName, final String accountType) {
        if ( ACCOUNT_TYPE.equals(accountType) && (AccountInfo.isOriginOwnLocal(accountName, accountType) == false) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new Account on each call; it matches the local account by value, not by identity.
     */
    public static final Account getLocalAccount() {
        return new Account(AccountInfo.ACCOUNT_LOCAL_NAME, AccountInfo.ACCOUNT_LOCAL_TYPE);
    }

    //TODO. 현재 서비스 상태에서 토큰을 사용하지 않음.
    public static final String getAccountToken() {
        // Returns the same fixed string for every caller, independent of any account.
        return "account_token";
    }

    public static final ArrayList<Account> getSyncableAccounts(final Context context) {
        return getSyncableAccounts(context, ACCOUNT_TYPE);
    }

    /**
     * Keeps only accounts of the given type whose calendar sync flag is exactly 1; when none
     * qualify, the result is an empty list rather than null.
     */
    public static final ArrayList<Account> getSyncableAccounts(final Context context, final String accountType) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(accountType);
        final ArrayList<Account> syncableAccounts = new ArrayList<Account>();

        for (Account account : accounts) {

            if ( getIsSyncable(account) ) {
                syncableAccounts.add(account);
            }
        }

        return syncableAccounts;
    }

    public static final boolean getIsSyncable(final Account account) {
        // getIsSyncable returns a positive value for syncable, 0 for not syncable and a negative
        // value for unknown, so accounts in an unknown state are left out here.
        return (ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY) == 1);
    }

    // SyncStatusInfo is a hidden class, so its field is read by reflection
    public static final Object getSyncableAccountStatusData(final Account account, final String field) {

        // Accounts that are not syncable skip reflection entirely and yield null.
        if( ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY) == 1 ) {

            try {
                // getSyncStatus is looked up and invoked statically with the account and the
                // calendar authority; any lookup, access or missing-field failure lands in the
                // catch and yields null.
                final Method getSyncStatus = ContentResolver.class.getMethod("getSyncStatus", Account.class, String.class);

                final Object objSyncStatusInfo = getSyncStatus.invoke(null, account, CalendarContract.AUTHORITY);

                final Class<?> syncStatusInfoClass = Class.forName("android.content.SyncStatusInfo");

                // The caller's field is read only if the returned object is a SyncStatusInfo; a
                // null result fails this check.
                if(syncStatusInfoClass.isInstance(objSyncStatusInfo) == true) {
                    final Field statusField = syncStatusInfoClass.getField(field);
                    return statusField.get(objSyncStatusInfo);
                }
            } catch(Exception ex) {
                DebugUtils.e("getSyncableAccountStatusField", ex, new Object[0]);
            }

            // Reached whenever no field value was returned, including after an exception, so the
            // device name is logged to identify devices without support.
            DebugUtils.d("AccountInfo.getSyncableAccountStatusData.NotSupportedSyncStatusFields", DeviceUtils.getDeviceName());
        }

        return null;
    }

    public static final String getCalDAVProviderType(final Account account) {

        String providerType = null;

        // A null account gives null without touching the application instance; otherwise null also
        // comes back when the key was never stored.
        if (account != null) {
            final Context context = CalendarApplication.getInstance().getApplicationContext();
            final AccountManager accountManager = AccountManager.get(context);
            providerType = accountManager.getUserData(account, UserDataKey.CALDAV_PROVIDER_TYPE);
        }

        return providerType;
    }
}
