/*
 * Shared base for the sync helpers. It holds the context, an optional account and one QueryBuilder
 * that subclasses chain their queries on. The getUriAsSyncAdapter variants turn a provider content
 * URI into one that marks the caller as a sync adapter and names an account.
 * getContentValuesAsAccount stamps that same account into values before a write. setContext must
 * run, through a constructor or directly, before subclasses touch the provider, and setAccount
 * decides which account the one-argument forms use.
 */
package net.daum.android.solcalendar.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.internal.provider.CompatibleCalendarContract;

import net.daum.android.solcalendar.util.QueryBuilder;

public class BaseSyncContentHelper {
    protected QueryBuilder builder = new QueryBuilder();
    protected Context mContext = null;
    /**
     * Null means no account: getUriAsSyncAdapter(Uri) then adds only the flag, and
     * getContentValuesAsAccount leaves values unchanged.
     */
    protected Account mAccount = null;
    
    public BaseSyncContentHelper(Context context) {
        // With a null context nothing is stored, and mContext stays null until setContext is
        // called.
        if (context != null) {
            setContext(context);
        }
    }
    
    public BaseSyncContentHelper(Context context, Account account) {
        setContext(context);
        setAccount(account);
    }
    
    /**
     * Context 설정 
     * 
     * @param context
     */
    public void setContext(Context context) {
        this.mContext = context;
    }
    
    public void setAccount(Account account) {
        this.mAccount = account;
    }
    
    /**
     * Writes account name and type into the given object itself and returns that same object, so
     * callers may ignore the return value.
     */
    protected ContentValues getContentValuesAsAccount(ContentValues values) {
        if (this.mAccount != null) {
            values.put(CompatibleCalendarContract.Calendars.ACCOUNT_NAME, mAccount.name);
            values.put(CompatibleCalendarContract.Calendars.ACCOUNT_TYPE, mAccount.type);
        }
        
        return values;
    }

    /**
     * sync adapter 로 접근하는 uri 를 만든다.
     * account 가 설정되어 있으면 account 정보도 붙인다.
     * 
     * @param uri 
     */
    protected Uri getUriAsSyncAdapter(Uri uri) {
        // With an account whose name is a and type is b, the result carries
        // caller_is_syncadapter=true plus name a and type b as query parameters. Without an
        // account, only the flag is appended.
        return (mAccount == null) ?
                uri.buildUpon()
                   .appendQueryParameter("caller_is_syncadapter", "true")
                   .build()
                   :
                uri.buildUpon()
                   .appendQueryParameter("caller_is_syncadapter", "true")
                   .appendQueryParameter(CompatibleCalendarContract.Events.ACCOUNT_NAME, mAccount.name)
                   .appendQueryParameter(CompatibleCalendarContract.Events.ACCOUNT_TYPE, mAccount.type)
                   .build();
    }
    
    /**
     * 주어진 account 정보로 sync adapter 로 접근하는 uri 를 만든다.
     * 
     * @param uri 
     */
    protected Uri getUriAsSyncAdapter(Uri uri, String accountName, String accountType) {
        // Unlike the one-argument form, the stored account is ignored here.
        return uri.buildUpon()
                   .appendQueryParameter("caller_is_syncadapter", "true")
                   .appendQueryParameter(CompatibleCalendarContract.Events.ACCOUNT_NAME, accountName)
                   .appendQueryParameter(CompatibleCalendarContract.Events.ACCOUNT_TYPE, accountType)
                   .build();
    }
    
    /**
     * 주어진 account 로 sync adapter 로 접근하는 uri 를 만든다.
     * 
     * @param uri 
     */
    protected Uri getUriAsSyncAdapter(Uri uri, Account account) {
        // account must be non-null, because its name and type are read directly.
        return uri.buildUpon()
                   .appendQueryParameter("caller_is_syncadapter", "true")
                   .appendQueryParameter(CompatibleCalendarContract.Events.ACCOUNT_NAME, account.name)
                   .appendQueryParameter(CompatibleCalendarContract.Events.ACCOUNT_TYPE, account.type)
                   .build();
    }
}
