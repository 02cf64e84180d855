/*
 * Reads this app's own package metadata through the PackageManager of the CalendarApplication
 * instance, and caches the version code and name in static fields after the first successful
 * lookup. The two version getters are synchronized on the class, so concurrent callers do not race
 * on the cache. A failed lookup is logged and tried again on the next call. It also logs every
 * installed package name, and checks whether the top running task belongs to this app.
 */
package net.daum.android.solcalendar.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

import net.daum.android.solcalendar.CalendarApplication;

public final class ApplicationUtils {

	private static final String TAG = ApplicationUtils.class.getSimpleName();

	/**
	 * Null means not yet read. It stays null after a failed lookup, so the next call tries again.
	 */
	private static String versionName = null;
	private static Integer versionCode = null;

	private ApplicationUtils() {
	}

    public synchronized static int getPackageVersionCode() {
        if (versionCode == null) {
            try {
                Application application = CalendarApplication.getInstance();
                PackageManager manager = application.getPackageManager();
                PackageInfo info = manager.getPackageInfo(application.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                DebugUtils.e(TAG, e);
            }
        }
        // Falls back to 0 when the lookup failed, so callers are never handed a null to unbox.
        return versionCode != null ? versionCode : 0;
    }
	
	public synchronized static String getPackageVersionName() {
        if (versionName == null) {
            try {
                Application application = CalendarApplication.getInstance();
                PackageManager manager = application.getPackageManager();
                PackageInfo info = manager.getPackageInfo(application.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DebugUtils.e(TAG, e);
            }
        }
        // Can still be null if the lookup failed or the package declares no version name.
        return versionName;
    }
	
	public static void printAllInstalledPackages(){
		Application application = CalendarApplication.getInstance();
		PackageManager packageManager = application.getPackageManager();
		// GET_ACTIVITIES adds activity data to each entry, but only the package name is logged.
		List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		for(PackageInfo packageInfo : packageInfoList){		        		 
			 DebugUtils.e(TAG, packageInfo.applicationInfo.packageName);
		}
	}
	
    public static boolean isForeGroundRunningTask() {
        Context context = CalendarApplication.getInstance().getBaseContext();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of this app's own package is treated as being in the foreground.
            return true;
        }
        String packageName = packageInfo.packageName;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested. A null or empty list counts as not in the
        // foreground.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        if (runningTasks == null || runningTasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo topTaskInfo = runningTasks.get(0);
        // Compares the package of the top task's top activity with this app's package name.
        return topTaskInfo.topActivity.getPackageName().equals(packageName);
    }
}
