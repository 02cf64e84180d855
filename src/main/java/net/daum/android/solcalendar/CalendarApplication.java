/*
 * Sets up process-wide state when the application starts: it keeps a static reference to itself,
 * starts crash reporting, initializes the report and push libraries and writes default preference
 * values.
 */
package net.daum.android.solcalendar;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import net.daum.android.solcalendar.push.PushLibraryCallbackManager;
import net.daum.android.solcalendar.util.DebugUtils;
import net.daum.android.solcalendar.util.PreferenceUtils;
import net.daum.mf.push.MobilePushLibrary;
import net.daum.mf.report.MobileReportLibrary;
import net.daum.mf.report.ReportParams;

public class CalendarApplication extends Application {
    private static final String TAG = "CalendarApplication";
    /**
     * Null until onCreate runs, so getInstance returns null before the application has been
     * created.
     */
    private static CalendarApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Crashlytics.start(this, 0.5f);
        initLibraries();
        PreferenceUtils.initDefaultValues(this);
    }

    public static CalendarApplication getInstance() {
        return instance;
    }

    private void initLibraries() {
        // Every failure in library setup is caught here and only logged, so startup goes on
        // without reporting or push.
        try {
            // init report lib
            MobileReportLibrary mobileReportLibrary = MobileReportLibrary.getInstance();
            ReportParams reportParams = new ReportParams();
            reportParams.setUseJNICrashReport(false);
            mobileReportLibrary.initializeLibrary(this, "YOUR_REPORT_APP_ID", reportParams);
            mobileReportLibrary.setDebugEnabled(false);
            mobileReportLibrary.sendPendingCrashReport();

            // init push
            Context context = getBaseContext();
            PushLibraryCallbackManager callbackManager = PushLibraryCallbackManager.getInstance();
            MobilePushLibrary.getInstance().initializeLibrary(context, callbackManager);
            // Logs only whether a push token is stored, never the token itself.
            DebugUtils.d("push", "push key registered > " + (PreferenceUtils.getPushNotiRegisteredDeviceToken(context) != null));
            callbackManager.registerForPushNoti(context);
        } catch (Throwable e) {
            DebugUtils.e(TAG, e);
        }
    }
}
