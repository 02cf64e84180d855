/*
 * Sets up the app's local data in the background on app start: a default local calendar, the
 * holiday calendars and the default calendar preference. startInitialize stores the caller's
 * handler and first-run flag in static fields and starts the service unless it is already flagged
 * as running. onHandleIntent reloads the time zone setting and hands the work to a background
 * thread. That thread runs three steps in a fixed order: local calendar, then holidays, then
 * default calendar. When the holiday step finishes, it posts RESULT_HOLIDAY_UPDATED to the stored
 * handler.
 */
package net.daum.android.solcalendar;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.solcalendar.account.AccountInfo;
import net.daum.android.solcalendar.holiday.HolidayCalendar;
import net.daum.android.solcalendar.holiday.HolidayDao;
import net.daum.android.solcalendar.holiday.HolidayEventList;
import net.daum.android.solcalendar.holiday.HolidayHelper;
import net.daum.android.solcalendar.provider.Contract;
import net.daum.android.solcalendar.sync.CalendarSyncContentHelper;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.DeviceUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.android.solcalendar.util.TimeUtils;

public class InitializeServiceHelper extends IntentService {
    private static final String TAG = InitializeServiceHelper.class.getSimpleName();
    /**
     * Message "what" value posted to the caller's handler when the holiday step finishes.
     */
    public static final int RESULT_HOLIDAY_UPDATED = 1;

    /**
     * Static so the worker thread reads whatever the latest startInitialize call passed in.
     */
    private static boolean mIsFirstRun;

    private static boolean mIsRunning;
    private static Handler mHandler;

    /**
     * The handler and first-run flag are overwritten even when the service is already running, so
     * a running thread that has not reached them yet uses the new values.
     */
    public static void startInitialize(Context ctx, Handler handler, boolean isFirstRun) {
        mHandler = handler;
        mIsFirstRun = isFirstRun;
        // Only one start request is sent while the flag is set; later calls just update the static
        // fields.
        if (!mIsRunning) {
            Intent i = new Intent(ctx, InitializeServiceHelper.class);
            ctx.startService(i);
        }
        mIsRunning = true;
    }

    public InitializeServiceHelper() {
        this(InitializeServiceHelper.class.getSimpleName());
    }

    public InitializeServiceHelper(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugUtils.i(TAG, "InitializeServiceHelper onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IntentService calls this once onHandleIntent returns, and onHandleIntent returns right
        // after starting the thread, so the flag can clear while the thread is still working.
        mIsRunning = false;
        DebugUtils.i(TAG, "InitializeServiceHelper onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DebugUtils.i(TAG, "InitializeServiceHelper onHandleIntent");
        // A failure here is only logged; initialization still goes ahead.
        try {
            String timezone = TimeUtils.getTimeZone(this);
            TimeUtils.setTimeZone(this, timezone, false);
        } catch (Exception e) {
            DebugUtils.e(TAG, e, e.getMessage());
        }
        InitializeThread t = new InitializeThread();
        t.start();
    }

    class InitializeThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // Must run before initRecentlyCalendar, which falls back to the local calendar id
                // this step stores in preferences.
                initDefaultLocalCalendar();
                // The class lock serializes holiday setup across service instances, on top of the
                // instance lock that initHoliday already holds.
                synchronized (InitializeServiceHelper.class) {
                    initHoliday();
                }
                initRecentlyCalendar();
            } catch (Exception e) {
                DebugUtils.e(TAG, e, e.getMessage());
            }
        }
    }

    private synchronized void initHoliday() {
        try {
            String defalutCountry = DeviceUtils.getCountryCode(getApplicationContext());
            // On first run the holiday table is emptied, and only the calendar whose code matches
            // the device country is re-added, marked visible; with no match nothing is inserted.
            if (mIsFirstRun) {
                getContentResolver().delete(Contract.HolidayCalendar.contentUri, null, null);
                List<HolidayCalendar> countryList = HolidayDao.getCountryList(getApplicationContext());
                if (countryList != null) {
                    List<HolidayCalendar> newCalendarList = new ArrayList<HolidayCalendar>();
                    for (HolidayCalendar data : countryList) {
                        if (defalutCountry.equals(data.getCode())) {
                            data.setVisible(1);
                            newCalendarList.add(data);
                        }
                    }
                    if (newCalendarList.size() > 0) {
                        HolidayHelper.insertHolidayCalendars(getApplicationContext(), newCalendarList);
                    }
                }
            }

            String where = "visible=?";
            String[] whereArgs = HolidayHelper.HOLIDAY_CALENDAR_VISIBLE_SELECTARGS;
            // Only visible calendars are refreshed; each one fetches the events newer than its
            // stored updated value and is rewritten only when that list is non-empty.
            List<HolidayCalendar> calendarList = HolidayHelper.selectHolidayCalendars(getApplicationContext(), where, whereArgs, null);

            for (HolidayCalendar holidayCalendar : calendarList) {
                HolidayEventList eventList = HolidayDao.getEventList(getApplicationContext(), holidayCalendar.getCode(), holidayCalendar.getUpdated());
                DebugUtils.d(TAG, "Update Calendar : ", holidayCalendar.getName(), "Event Size : ", eventList == null ? 0 : eventList.size());
                if (eventList != null && eventList.size() > 0) {
                    HolidayHelper.updateHolidayCalendar(getApplicationContext(), holidayCalendar, eventList);
                }
            }
            // Sent even when no calendar changed. It is skipped if any earlier step throws; a null
            // handler throws here and is swallowed by the catch.
            Message msg = mHandler.obtainMessage(RESULT_HOLIDAY_UPDATED);
            msg.sendToTarget();
        } catch (Exception e) {
            DebugUtils.e(TAG, e, e.getMessage());
        }
    }

    private void initDefaultLocalCalendar() {
        try {
            Context ctx = getApplicationContext();
            Account localAccount = AccountInfo.getLocalAccount();
            CalendarSyncContentHelper syncContentHelper = new CalendarSyncContentHelper(ctx, localAccount);
            // With no calendar under the local account, one is created with the default name and
            // color, and its id is stored. Otherwise the first existing id is stored, but only if
            // it is positive.
            if (syncContentHelper.getCountByAccount(localAccount) == 0) {
                long createdCalendardId = syncContentHelper.insertLocalCalendar(ctx.getString(R.string.default_local_calendar_name), ctx.getResources().getColor(R.color.calendar_default_creation_color), true);
                PreferenceUtils.setDefaultLocalCreatedCalendarId(ctx, createdCalendardId);
            } else {
                ArrayList<Long> localCalendarIdList = syncContentHelper.getCalendarIdsByAccount(localAccount);
                if (localCalendarIdList.size() > 0 && localCalendarIdList.get(0) > 0) {
                    PreferenceUtils.setDefaultLocalCreatedCalendarId(ctx, localCalendarIdList.get(0));
                }
            }
        } catch (Exception e) {
            DebugUtils.e(getClass().getSimpleName(), e);
        }
    }

    private void initRecentlyCalendar() {
        // Runs only on first run. It prefers the recently used calendar and falls back to the
        // created local calendar. Ids of zero or below count as absent, so the default stays
        // unchanged when neither exists.
        if (mIsFirstRun) {
            DebugUtils.d("defaultcal", "defaultcal-------");
            try {
                Context ctx = getApplicationContext();
                CalendarSyncContentHelper syncContentHelper = new CalendarSyncContentHelper(getApplicationContext());
                long recentlyCalendarId = syncContentHelper.getRecentlyUsedCalendarId();
                if (recentlyCalendarId > 0) {
                    PreferenceUtils.setDefaultCalendarId(ctx, recentlyCalendarId);
                } else {
                    long localCalendarId = PreferenceUtils.getDefaultLocalCreatedCalendarId(ctx);
                    if( localCalendarId >0 ){
                        PreferenceUtils.setDefaultCalendarId(ctx, localCalendarId);
                    }
                }
                DebugUtils.d("defaultcal", "-------");
                DebugUtils.d("defaultcal", PreferenceUtils.getDefaultCalendarId(ctx) + " | " + PreferenceUtils.getDefaultLocalCreatedCalendarId(ctx));
            } catch (Exception e) {
                DebugUtils.e(getClass().getSimpleName(), e);
            }
        }
    }
}
