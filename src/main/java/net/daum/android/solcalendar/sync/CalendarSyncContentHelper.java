/*
 * Keeps the calendar provider's calendar table in step with CalDAV calendars and manages calendars
 * of a local device account. insertsOrUpdates writes fetched calendars keyed by their uid in
 * _sync_id, then writes the provider row id and stored CTag back into each CalDAVCalendar. The
 * query methods list ids, display names or account names, count calendars per account, or pick the
 * calendar with most events. The local-calendar methods first ensure the local account exists in
 * AccountManager, then insert, update or delete its calendars. Most calls use sync-adapter URIs
 * from the base class; the forms without an account argument depend on setAccount.
 */
package net.daum.android.solcalendar.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.internal.provider.CompatibleCalendarContract;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.caldav.entities.CalDAVCalendar;
import net.daum.android.solcalendar.util.DebugUtils;

public class CalendarSyncContentHelper extends BaseSyncContentHelper {

    private static final String TAG = "SyncmCalendarContentHelper";

    public CalendarSyncContentHelper(Context context) {
        super(context);
    }
    
    public CalendarSyncContentHelper(Context context, Account account) {
        super(context, account);
    }

    /**
     * Needs setAccount first, because mAccount.name is read for ownerAccount. Returns true only
     * when every calendar was skipped or written. Any exception makes it return false, and
     * calendars written before the failure stay written.
     */
    public boolean insertsOrUpdates(List<CalDAVCalendar> calendars) {
        boolean result;
        try {
            // Built once and reused for every calendar in the loop, carrying the stored account.
            Uri uri = getUriAsSyncAdapter(CompatibleCalendarContract.Calendars.CONTENT_URI);
            for (CalDAVCalendar calendar : calendars) {

                ContentValues value = new ContentValues();
                // Calendars whose writeContentValues returns false are skipped without touching
                // the provider.
                if (calendar.writeContentValues(value)) {

                    // set account for this calendar
                    getContentValuesAsAccount(value);
                    
                    value.put("ownerAccount", this.mAccount.name);

                    // An existing row is found by the calendar's uid stored in _sync_id.
                    Cursor c = builder
                            .select(SyncProjectionDomain.CALENDAR_ALL)
                            .whereColumnEquals("_sync_id", calendar.getUid())
                            .query(mContext, uri);
                    try {
                    
                    // Only exactly one matching row counts as existing. Zero rows, or several,
                    // lead to the insert branch.
                    boolean exists = c != null && c.getCount() == 1;
                    c.moveToFirst();
                    
                    if (exists) {
                        long targetCalendarId = c.getLong(c.getColumnIndex("_id"));
                        
                        // 이미 저장된 calendar color 를 그대로 유지
                        value.put(CompatibleCalendarContract.Calendars.CALENDAR_COLOR,
                                c.getInt(c.getColumnIndex(CompatibleCalendarContract.Calendars.CALENDAR_COLOR)));
                        
                        // The stored colour was copied into value just above, so this update
                        // overwrites the other fields while the colour already in the row is kept.
                        mContext
                            .getContentResolver()
                            .update(ContentUris
                                    .withAppendedId(uri, targetCalendarId), value,
                                    null, null);
                        
                        // The CalDAVCalendar receives the existing row id and the CTag last saved
                        // in that row.
                        calendar.setProviderId(c.getLong(c.getColumnIndex("_id")));
                        calendar.setStoredCTag(c.getString(c.getColumnIndex(SyncDataContract.CalendarsSyncData.CTAG)));
                        
                    } else {
                        // parseId reads the trailing id segment of the URI returned by the insert.
                        long insertedId = ContentUris
                                .parseId(builder.insert(mContext, value, uri));

                        // A non-positive id ends the whole loop with false. The finally block
                        // still closes the cursor, and later calendars are not processed.
                        if (insertedId <= 0) {
                            return false;
                        }
                        
                        calendar.setProviderId(insertedId);
                        // A newly inserted row has no saved CTag yet, so null is recorded.
                        calendar.setStoredCTag(null);
                        
                        Log.d(TAG, "not exists -> insert");
                    }

                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            DebugUtils.e(getClass().getSimpleName(), e);
            result = false;
        }

        return result;
    }

    /**
     * Calendar에 저장된 account별 수를 가져온다.
     * 
     * @param account account정보
     * @return 총 동기화되어 있는 수
     */
    public int getCountByAccount(Account account) {
        // The account is both in the URI parameters and in the selection, so only its calendars
        // are counted.
        Uri uri = getUriAsSyncAdapter(CompatibleCalendarContract.Calendars.CONTENT_URI, account);
        Cursor c = builder
                .select(SyncProjectionDomain.CALENDAR_ALL)
                .whereColumnEquals(CompatibleCalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .whereColumnEquals(CompatibleCalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                .query(mContext, uri);
        
        int count = 0;
        
        // A null cursor, or a failure while counting, gives 0.
        if (c != null) {
            try {
                count = c.getCount();
            }
            catch (Throwable t) {
                DebugUtils.d(TAG, t);
            }
            finally {
                c.close();
            }
        }
        
        return count;
    }
    
    /**
     * 계정 종류에 따른 등록된 계정 이름 목록을 얻어온다.
     * 
     * @param accountType 계정 종류
     */
    public ArrayList<String> getAccountNamesByAccountType(String accountType) {
        
        // The plain content URI is used here, without the sync-adapter flag or account parameters.
        Uri uri = CompatibleCalendarContract.Calendars.CONTENT_URI;
        
        Cursor c = builder
                .select(SyncProjectionDomain.CALENDAR_ALL)
                .whereColumnEquals(CompatibleCalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .query(mContext, uri);
        
        ArrayList<String> accounts = new ArrayList<String>();
        
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String accountName = c.getString(c
                                .getColumnIndex(CompatibleCalendarContract.Calendars.ACCOUNT_NAME));
                        
                        // Each name is kept once, in order of first appearance; rows a, b, a give
                        // [a, b].
                        if (!accounts.contains(accountName)) {
                            accounts.add(accountName);
                        }
                    }
                    while (c.moveToNext());
                }
            }
            catch(Throwable t) {
                DebugUtils.d(TAG, t);
            }
            finally {
                c.close();
            }
        }
        
        return accounts;
    }

    /**
     * 계졍에 따른 calendar id를 얻어온다.
     * 
     * @param account account정보
     */
    public ArrayList<Long> getCalendarIdsByAccount(Account account) {
        
        ArrayList<Long> ids = new ArrayList<Long>();

        // A null account returns an empty list without querying.
        if(account != null) {

            Uri uri = getUriAsSyncAdapter(CompatibleCalendarContract.Calendars.CONTENT_URI, account);
            
            Cursor c = builder
                    .select(SyncProjectionDomain.CALENDAR_ALL)
                    .whereColumnEquals(CompatibleCalendarContract.Calendars.ACCOUNT_NAME, account.name)
                    .whereColumnEquals(CompatibleCalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                    .query(mContext, uri);

            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            do {
                                ids.add(c.getLong(c.getColumnIndex("_id")));
                            }
                            while (c.moveToNext());
                        }
                    }
                }
                catch(Throwable t) {
                    DebugUtils.d(TAG, t);
                }
                finally {
                    c.close();
                }
            }
        }

        return ids;
    }
    
    /**
     * setAccount 에 선행되어 있는 account에 따른 목록 으로 설정되는 calendar id를 얻어온다.
     * 
     * 사용전에 setContext 라 setAccount 를 선행해야 한다.
     */
    public ArrayList<Long> getCalendarIdsByAccount() {
        // Returns an empty list when setAccount was not called.
        return getCalendarIdsByAccount(mAccount);
    }
    
    /**
     * account에 따른 calendar name 목록을 얻어온다.
     * 
     * @param account account정보
     */
    public ArrayList<String> getCalendarNamesByAccount(Account account) {
        // account must be non-null, because its name and type are read to build the selection.
        ArrayList<String> names = new ArrayList<String>();
        
        Uri uri = CompatibleCalendarContract.Calendars.CONTENT_URI;
        
        Cursor c = builder
                .select(SyncProjectionDomain.CALENDAR_ALL)
                .whereColumnEquals(CompatibleCalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .whereColumnEquals(CompatibleCalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                .query(mContext, uri);
        
        if( c != null ) {
            try {
                if( c.getCount() > 0 ) {
                    if( c.moveToFirst() ) {
                        do {
                            names.add(c.getString(c.getColumnIndex(CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME)));
                        } while(c.moveToNext());
                    }
                }
            }
            catch(Throwable t) {
                DebugUtils.d(TAG, t);
            }
            finally {
                c.close();
            }
        }
        
        return names;
    }
    
    /**
     * 동기화 중인 calendar 중 event 수가 가장 많은 calendar id를 얻어온다.
     */
    public long getRecentlyUsedCalendarId() {

        // calendarId stays 0 when no calendar matches, or when every match has zero events,
        // because count must exceed max.
        long calendarId = 0;
        int max = 0;
        
        // Keeps calendars with access level at least 500 that are visible and have sync_events
        // set. It excludes type LOCAL and account name SolCalendar, which is the name
        // insertLocalCalendar writes, so its calendars are never chosen.
        Cursor c = builder
                .select(SyncProjectionDomain.CALENDAR_SYNC_ACTIVATED)
                .whereColumnGreaterThanOrEqual(CompatibleCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 500)
                .whereColumnEquals(CompatibleCalendarContract.Calendars.VISIBLE, 1)
                .whereColumnIsNotNull("_id")
                .whereColumnNotEquals(CompatibleCalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL")
                .whereColumnNotEquals(CompatibleCalendarContract.Calendars.ACCOUNT_NAME, "SolCalendar")
                .whereColumnEquals("sync_events", 1)
                .query(mContext, CompatibleCalendarContract.Calendars.CONTENT_URI.buildUpon().build());

        try {
            if (c.moveToFirst()) {
                do {
                    int count = 0;
                    long curCalId = c.getLong(c.getColumnIndex("_id"));

                    // One Events query per calendar; its row count is taken as that calendar's
                    // number of events.
                    Cursor ec = builder
                            .select(SyncProjectionDomain.EVENT_MIN)
                            .whereColumnEquals("calendar_id", curCalId)
                            .query(mContext, CompatibleCalendarContract.Events.CONTENT_URI.buildUpon().build());
                    
                    DebugUtils.d("defaultcal", "calendar >   | " + c.getString(c.getColumnIndex("_id"))
                            + " | " + c.getString(c.getColumnIndex(CompatibleCalendarContract.Calendars.ACCOUNT_TYPE))
                            + " | " + c.getString(c.getColumnIndex(CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME))
                            + " | " + (ec != null ? ec.getCount() : null));

                    if(ec != null) {
                        count = ec.getCount();
                        // The comparison is strict, so ties keep the earlier calendar. Counts 3,
                        // 5, 5 select the second calendar.
                        if (count > max) {
                            calendarId = curCalId;
                            DebugUtils.d("defaultcal", "count : " + c.getString(c.getColumnIndex(CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME))
                                     + " | " + calendarId + " | " + count);
                            max = count;
                        }
                    }
                    
                    // Each per-calendar cursor is closed before the next calendar is read.
                    if (ec != null) {
                        ec.close();
                    }
                }
                while (c.moveToNext());
            }
        }
        catch(Throwable t) {
            // Any failure, including one from an inner event query, is logged, and the best id
            // found so far is returned.
            DebugUtils.d(TAG, t);
        }
        finally {
            if(c != null) {
                c.close();
            }
        }
        
        return calendarId;
    }

    /**
     * Adds the local account only when no account of its type has the same name. A new account
     * then has automatic sync and syncability for the calendar authority turned off. Failures are
     * only logged, so callers continue either way.
     */
    private void checkAndCreateLocalAccount(Account localAccount) {
        try {
            AccountManager accountManager = AccountManager.get(mContext);
            
            boolean foundSyncAccount = false;
            
            Account[] accounts = accountManager.getAccountsByType(localAccount.type);
            for (Account account : accounts) {
                if (account.name.equals(localAccount.name)) {
                    foundSyncAccount = true;
                    break;
                }
            }
            
            if (!foundSyncAccount) {
                String password = "1234";
                accountManager.addAccountExplicitly(localAccount, password, null);
                accountManager.setPassword(localAccount, password);
                accountManager.setAuthToken(localAccount, 
                        "net.daum.android.solcalendar", "token");
                
                ContentResolver.setSyncAutomatically(localAccount,
                        "com.android.calendar", false);
                ContentResolver.setIsSyncable(localAccount,
                        "com.android.calendar", 0);
            }
        }
        catch(Exception e) {
            DebugUtils.e(getClass().getSimpleName(), e);
        }
    }
    
    /**
     * local calendar 를 추가하고 추가된 calendar id를 얻어온다.
     * 
     * @param titleName name of calendar
     * @param color calendar display color
     * @return 추가된 calendar id, 실패하면 0
     */
    public long insertLocalCalendar(String titleName, int color) {
        // Same as the three-argument form without the title check, so a new calendar is inserted
        // on every call.
        return insertLocalCalendar(titleName, color, false);
    }
    
    /**
     * local calendar 를 추가하고 추가된 calendar id를 얻어온다.
     * 
     * @param titleName name of calendar
     * @param color calendar display color
     * @param checkExistAsTitle 같은 이름의 calendar 가 있으면 추가하지 않는다
     * @return 추가된 calendar id, 추가하지 않았거나 실패하면 0
     */
    public long insertLocalCalendar(String titleName, int color, boolean checkExistAsTitle) {

        Account localAccount = AccountInfo.getLocalAccount();
        
        // The sync-adapter URI names the local account, which is created on the next line if it is
        // missing.
        Uri uri = this.getUriAsSyncAdapter(CompatibleCalendarContract.Calendars.CONTENT_URI, localAccount);

        // add local account
        checkAndCreateLocalAccount(localAccount);
        
        boolean exists = false;
        
        // When asked, a calendar whose name and display name both equal titleName blocks the
        // insert, and the method returns 0.
        if (checkExistAsTitle) {
            // check whether exists or not
            Cursor c = builder
                    .select(SyncProjectionDomain.CALENDAR_ALL)
                    .whereColumnEquals("name", titleName)
                    .whereColumnEquals(CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME, titleName)
                    .query(mContext, uri);
            
            exists = (c != null && c.getCount() > 0); 
            if (c != null) {
                c.close();
            }
        }
        
        if (!exists) {

            // insert local calendar
            ContentValues values = new ContentValues();
            // The account name and owner written here are fixed to SolCalendar; the account type
            // comes from the local account.
            values.put(CompatibleCalendarContract.Calendars.ACCOUNT_NAME, "SolCalendar");
            values.put(CompatibleCalendarContract.Calendars.ACCOUNT_TYPE, localAccount.type);
            values.put("ownerAccount", "SolCalendar");

            values.put("name", titleName);
            values.put(CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME, titleName);

            try {
                // The colour is stored as its decimal string; 0xFF0000FF becomes "-16776961".
                values.put(CompatibleCalendarContract.Calendars.CALENDAR_COLOR, Integer.toString(color));
            } catch(Exception e) {
                DebugUtils.e(getClass().getSimpleName(), e);
            }
            values.put(CompatibleCalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
            values.put("sync_events", 1);


            try {
                // A failed insert, or a non-positive id, falls through to return 0.
                long id = ContentUris.parseId(builder.insert(mContext, values, uri));
                if (id > 0) {
                    return id;
                }
            }
            catch(Exception e) {
                DebugUtils.d(getClass().getSimpleName(), e);
            }
        }
        
        return 0;
    }

    /**
     * Renames the calendar and sets its colour through the local account's sync-adapter URI.
     * Returns true only when at least one row was updated.
     */
    public boolean updateLocalCalendar(long id, String titleName, int color) {
        Account localAccount = AccountInfo.getLocalAccount();
        Uri uri = this.getUriAsSyncAdapter(CompatibleCalendarContract.Calendars.CONTENT_URI, localAccount);

        ContentValues values = new ContentValues();
        values.put("name", titleName);
        values.put(CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME, titleName);
        values.put(CompatibleCalendarContract.Calendars.CALENDAR_COLOR, Integer.toString(color));
        
        int ret = mContext
                .getContentResolver()
                .update(ContentUris
                        .withAppendedId(uri, id), values,
                        null, null);
        return ret > 0;
    }
    
    /**
     * Same update as updateLocalCalendar, but with the given account in the URI, so calendars of
     * any account can be edited.
     */
    public boolean updateCalendarByAccount(Account account, long id, String titleName, int color) {
        Uri uri = this.getUriAsSyncAdapter(CompatibleCalendarContract.Calendars.CONTENT_URI, account);

        ContentValues values = new ContentValues();
        values.put("name", titleName);
        values.put(CompatibleCalendarContract.Calendars.CALENDAR_DISPLAY_NAME, titleName);
        values.put(CompatibleCalendarContract.Calendars.CALENDAR_COLOR, Integer.toString(color));
        
        int ret = mContext
                .getContentResolver()
                .update(ContentUris
                        .withAppendedId(uri, id), values,
                        null, null);
        return ret > 0;
    }

    /**
     * True only when the provider reports at least one deleted row for that id under the local
     * account.
     */
    public boolean deleteLocalCalendar(long id) {
        Account localAccount = AccountInfo.getLocalAccount();
        Uri uri = this.getUriAsSyncAdapter(CompatibleCalendarContract.Calendars.CONTENT_URI, localAccount);

        int ret = mContext.getContentResolver().delete(
                                ContentUris
                                        .withAppendedId(uri, id),
                        null, null);
        return ret > 0;
    }
    
    /**
     * Deletes every calendar whose account name and type match. The deleted count is not checked,
     * and true is returned whenever no exception escapes.
     */
    public boolean deleteAllCalendarsByAccount(Account account) {
        Context context = mContext.getApplicationContext();
        Uri uri = this.getUriAsSyncAdapter(CompatibleCalendarContract.Calendars.CONTENT_URI, account);
        
        long ret = builder
                .select(SyncProjectionDomain.CALENDAR_ALL)
                .whereColumnEquals(CompatibleCalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .whereColumnEquals(CompatibleCalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                .delete(context, uri);

        return true;
    }

    /**
     * setAccount 로 설정된 account의 calendar를 삭제한다.
     * 
     * @param id
     */
    public boolean delete(long id) {
        // Without an account set, nothing is deleted and false is returned.
        if (mAccount == null) {
            return false;
        } else {
            return delete(mAccount, id);
        }
    }

    /**
     * Deletes the calendar with the given id for the account.
     * 
     * @param account
     * @param id
     */
    public boolean delete(Account account, long id) {
        // True only when the provider reports at least one deleted row.
        Uri uri = getUriAsSyncAdapter(CompatibleCalendarContract.Calendars.CONTENT_URI, account);
        int ret = mContext.getContentResolver().delete(
                            ContentUris
                                    .withAppendedId(uri, id),
                    null, null);
        return ret > 0;
    }
}
