/*
 * Gathers static helpers for views, display units, resources, colours, temperatures, installed
 * apps, launcher detection and date formatting. The cached Roboto Light typeface is the one static
 * field written after class load, and the API-level flags are fixed when the class loads. The date
 * formatters fill an empty time zone from TimeUtils and pick flags by Korean or Asian locale
 * through DeviceUtils. They then either call TimeUtils.formatDateRange, or briefly swap the JVM
 * default time zone around DateUtils.formatDateRange. Both launcher lookups cross-match
 * HOME-category activities against the top activities of running tasks.
 */
package net.daum.android.solcalendar.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.daum.android.solcalendar.model.CalendarModel;

public class CommonUtils {

	public static final String LINE_SEPARATOR = "\n";
    public static final String MAGPIE_SERVICE_KEY = "ma_a_calendar";

	/**
	 * Created on first request and reused for the rest of the process.
	 */
	private static Typeface LOBOTO_LIGHT = null;
	
	/**
	 * Each flag compares SDK_INT with a fixed API level (9, 16, 14) once, at class load.
	 */
	public static final boolean IS_GINGERBREAD = Build.VERSION.SDK_INT >= 9;
	public static final boolean IS_JELLY_BEAN = Build.VERSION.SDK_INT >= 16;
	public static final boolean IS_ICE_CREAM_SANDWICH = Build.VERSION.SDK_INT >= 14;

	public static final String GOOGLE_ACCOUNT_DOMAIN = "google.com";
    public static final String GMAIL_ACCOUNT_DOMAIN = "gmail.com";

	public static Typeface getLobotoLightTypeface(Context context) {
		
		// Only the first caller's context supplies the assets; later contexts are ignored once the
		// typeface is cached.
		if (LOBOTO_LIGHT == null) {
			LOBOTO_LIGHT = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		}
		
		return LOBOTO_LIGHT;
	}
	
	public static void setText(View parentView, int viewId, String text) {
		TextView textView = (TextView) parentView.findViewById(viewId);
		// A missing view or empty text is handled by the overload, so nothing here throws for
		// them.
		setText(textView, text);
	}
	
	public static void setText(TextView view, String text) {
		
		// Null or empty text leaves the view's current text unchanged rather than clearing it.
		if (view != null && !TextUtils.isEmpty(text)) {
			view.setText(text);
		}
	}
	
	public static int convertDipToPixels(Context context, float dipValue) {
	    float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before the int cast rounds to the nearest pixel: 11 dip at density 1.5 gives
	    // 16.5 + 0.5 = 17.
	    return (int) (dipValue * scale + 0.5f);
	}
	
    public static float convertPixelToDip(Context context, int pixel) {

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Divides by density relative to the 160 dpi baseline, without rounding: 48 px at 240 dpi
        // gives 48 / 1.5 = 32.0.
        float dp = pixel / (metrics.densityDpi / 160f);
        return dp;
    }
	
	public static ArrayList<Integer> loadStringToIntegerArray(Resources resources, int resNum) {

		String[] vals = resources.getStringArray(resNum);
		int size = vals.length;
		ArrayList<Integer> list = new ArrayList<Integer>(size);
		
		for (int i = 0; i < size; i++) {
			// Integer.valueOf throws NumberFormatException if any item is not a decimal integer
			// string.
			list.add(Integer.valueOf(vals[i]));
		}
		
		return list;
	}
	
    public static ArrayList<String> loadStringArray(Resources resources, int resNum) {

        String[] labels = resources.getStringArray(resNum);
        // Copies into a new ArrayList so the result can grow, unlike the fixed-size view from
        // Arrays.asList.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(labels));
        return list;
    }

	/**
	 * 캘린더 색을 변환한다
	 */
	public static int convertCalendarColor(int calendarColor) {
		// Adds 0xCC into the alpha byte, which assumes the input's top byte is zero: 0x00336699
		// becomes 0xCC336699.
		return (0xCC000000) + calendarColor;
	}
	
	public static int getHexColor(int color) {
		// Keeps only the low 24 bits and reparses them as #RRGGBB, which Color.parseColor gives
		// full alpha: 0x80112233 becomes 0xFF112233.
		String strHexColor = String.format("#%06X", (0xFFFFFF & color));
		return Color.parseColor(strHexColor);
	}
	
	public static int convertTemperatureType(String temperatureType, double centigrade) {
		// Only exactly "C" keeps Celsius, truncated toward zero. Any other value, including null,
		// converts to Fahrenheit.
		return "C".equals(temperatureType) ? (int)centigrade : convertFahrenheitFromCentigrade(centigrade);
	}
	
	public static int convertFahrenheitFromCentigrade(double centigrade) {
		// Truncates: 21.5 °C gives 21.5 * 1.8 + 32 = 70.7, returned as 70.
		return (int)((centigrade*1.8) + 32);
	}
	
	public static Point ScreenSizeToPx(Context context) {
		
		 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		 int x = metrics.widthPixels;
		 int y = metrics.heightPixels;
		 
		 return new Point(x, y);
	}
	
	public static Point ScreenSizeToDip(Context context) {
		
		 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		 // Returns the physical dots per inch along each axis, truncated to int, not a screen size
		 // in dip.
		 int x = (int) metrics.xdpi;
		 int y = (int) metrics.ydpi;
		 
		 return new Point(x, y);
	}
	
	public static void setVisibilityCommon(View parentView, int viewId, int visibility) {

		View child = parentView.findViewById(viewId);
		// A view that is not found is skipped without error.
		if (child != null) {
			child.setVisibility(visibility);
		}
	}
	
	public static boolean existAppWithPackageName(Context context, String packageName) {
		
		PackageManager packageManager = context.getPackageManager();
		
		try {
			// Any installed package counts; GET_SIGNATURES only adds data to the returned info.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return packageInfo != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
    public static boolean existAppWithSMSPackageName(Context context) {

        PackageManager pac = context.getPackageManager();
        // Asks which activities can VIEW an mmsto: URI. existSMS turns true as soon as at least
        // one resolves, so the loop acts as a non-empty check.
        Uri uri = Uri.parse("mmsto:");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> list = pac.queryIntentActivities(it, 0);
        int count = list.size();
        boolean existSMS = false;
        for (int i = 0; i < count; i++) {
            ResolveInfo mResolveInfo = (ResolveInfo) list.get(i);
            String packageName = mResolveInfo.activityInfo.applicationInfo.packageName;
            existSMS = true;
        }
        return existSMS;
    }
	
	public static boolean isGoogleCalendarAccount(CalendarModel calendarModel) {
	    // Needs a non-null model, a non-empty owner account, and an account type of exactly
	    // "com.google".
	    return calendarModel != null && !TextUtils.isEmpty(calendarModel.ownerAccount) && !TextUtils.isEmpty(calendarModel.accountType) && calendarModel.accountType.equals("com.google");
	}
	
	public static String getLauncherInfo(Context context) {
	    String TAG = "getLauncherInfo";
        String resultPackageName = null;
        String resultPublicName = null;

        // Resolves every activity in the HOME category, meaning each installed launcher.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, 0);
        if (list.size() > 0) {
            boolean foundRunningLauncher = false;

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Fetches every running task and scans them in the order returned, stopping at the
            // first task whose top activity belongs to a launcher package.
            List<ActivityManager.RunningTaskInfo> processes = am.getRunningTasks(Integer.MAX_VALUE);
            if (processes != null) {
                allProcess: {
                    // The labelled block lets a match leave both loops at once.
                    // foundRunningLauncher also ends the outer loop.
                    for (int k = 0; k < processes.size() && !foundRunningLauncher; k++) {
                        String packageName = processes.get(k).topActivity.getPackageName();
                        for (int j = 0; j < list.size(); j++) {
                            ResolveInfo resolveInfo = list.get(j);
                            if (packageName.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
                                resultPackageName = packageName;
                                PackageManager pm = context.getPackageManager();
                                String applicationName;
                                foundRunningLauncher = true;
                                try {
                                    // If the label lookup fails, it is only logged, and the
                                    // package name is still reported without a label.
                                    ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                                    applicationName = (String) pm.getApplicationLabel(applicationInfo);
                                    resultPublicName = applicationName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    DebugUtils.e(TAG, e);
                                }
                                break allProcess;
                            }
                        }
                    }
                }
            }
        }
        // Returns null when no running task had a launcher on top. Otherwise it returns a readable
        // line, with the label added when one was read.
        if (!TextUtils.isEmpty(resultPackageName)){
            if (!TextUtils.isEmpty(resultPublicName)) {
                return "Launcher PackageName = " + resultPackageName + ", Launcher Public Name = " + resultPublicName;
            } else {
                return "Launcher PackageName = " + resultPackageName;
            }
        } else {
            return null;
        }
	}
	
	public static String getLauncherPackageInfo(Context context) {
		// Defaults to scanning all running tasks instead of only the front one.
		return getLauncherPackageInfo(context, false);
	}

	public static String getLauncherPackageInfo(Context context, boolean isForegroundCheck) {
		String TAG = "getLauncherInfo";
		String resultPackageName = null;

		Intent intentLauncherList = new Intent(Intent.ACTION_MAIN);
		intentLauncherList.addCategory(Intent.CATEGORY_HOME);

		List<ResolveInfo> launcherList = context.getPackageManager().queryIntentActivities(intentLauncherList, 0);
		// Unlike getLauncherInfo, every miss here returns an empty string instead of null.
		if (launcherList.size() <= 0) {
			return "";
		}

		boolean foundRunningLauncher = false;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> processes = am.getRunningTasks(Integer.MAX_VALUE);
		if (processes == null) {
			return "";
		}
		
		allProcess: {
			for (int index = 0; index < processes.size() && !foundRunningLauncher; index++) {
				// With isForegroundCheck, every pass reads task 0, so a match is found only when a
				// launcher is the front task.
				String packageName = processes.get(isForegroundCheck ? 0 : index).topActivity.getPackageName();
				for (int j = 0; j < launcherList.size(); j++) {
					ResolveInfo resolveInfo = launcherList.get(j);
					if (packageName.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
						resultPackageName = packageName;

						PackageManager pm = context.getPackageManager();
						foundRunningLauncher = true;

						try {
							ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
							String applicationName = (String) pm.getApplicationLabel(applicationInfo);

						} catch (PackageManager.NameNotFoundException e) {
							DebugUtils.e(TAG, e);
						}
						break allProcess;
					}
				}
			}
		}
		return TextUtils.isEmpty(resultPackageName) ? "" : resultPackageName;

	}
	
    public static String getFullDateTime(Context context, long timeMillis, String timeZone) {
        String timeStr;

        // A null or empty zone falls back to the zone from TimeUtils.
        if (TextUtils.isEmpty(timeZone)) {
            timeZone = TimeUtils.getTimeZone(context);
        }

        boolean isKoreaLocale = DeviceUtils.isKoreaLocale(context);
        if (isKoreaLocale) {
            // The Korean locale uses a numeric date; other locales abbreviate the month name. Both
            // show the abbreviated weekday and the year.
            int flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_NUMERIC_DATE;

            timeStr = TimeUtils.formatDateRange(context, timeMillis, flag, timeZone);
        } else {
            int flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_MONTH;

            timeStr = TimeUtils.formatDateRange(context, timeMillis, flag, timeZone);
        }

        return timeStr;
    }
	
	public static String getShortDateTime(Context context, long timeMillis, String timeZone) {
		String timeStr;
		
		if (TextUtils.isEmpty(timeZone)) {
			timeZone = TimeUtils.getTimeZone(context);
		}
		
		boolean isAsiaLocale = DeviceUtils.isAsiaLocale(context);

		if (isAsiaLocale) {
			// Asian locales use a fixed pattern of month, day and short weekday name, with no
			// year, in the device locale and the requested zone.
			SimpleDateFormat sdfDate = new SimpleDateFormat("M. d. E", context.getResources().getConfiguration().locale);
			sdfDate.setTimeZone(TimeZone.getTimeZone(timeZone));
			timeStr = sdfDate.format(new Date(timeMillis));
		} else {
			// FORMAT_NO_YEAR drops the year, unlike getFullDateTime.
			int flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | 
					DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
			
			timeStr = TimeUtils.formatDateRange(context, timeMillis, flag, timeZone);
		}
		
		return timeStr;
	}
	
	public static String getHourTime(Context context, long timeMillis, String timeZone) {
		String timeStr;

		if (TextUtils.isEmpty(timeZone)) {
			timeZone = TimeUtils.getTimeZone(context);
		}

		// Shows the time only, with capitalised AM/PM, for the single instant given.
		int flag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM;

		timeStr = TimeUtils.formatDateRange(context, timeMillis, flag, timeZone);

		return timeStr;
	}
	
	public static String getRangeDate(Context context, long startTimeMillis, long endTimeMillis, String timeZone, boolean includeYear) {
		String timeStr;

		if (TextUtils.isEmpty(timeZone)) {
			timeZone = TimeUtils.getTimeZone(context);
		}

		boolean isKoreaLocale = DeviceUtils.isKoreaLocale(context);

		if (isKoreaLocale) {
		    if (includeYear) {
		        // With the year, each end is formatted separately through getFullDateTime and
		        // joined with " ~ ".
		        timeStr = getFullDateTime(context, startTimeMillis, timeZone) + " ~ " + getFullDateTime(context, endTimeMillis, timeZone);
		    } else {
	            int flag = DateUtils.FORMAT_SHOW_WEEKDAY 
	                    | DateUtils.FORMAT_SHOW_DATE
	                    | DateUtils.FORMAT_NUMERIC_DATE
	                    | DateUtils.FORMAT_ABBREV_ALL;

                // DateUtils.formatDateRange formats in the default zone. So the default is set to
                // the requested zone while holding the TimeZone class lock, then reset with
                // setDefault(null).
                synchronized (TimeZone.class) {
                    TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
                    timeStr = DateUtils.formatDateRange(context, startTimeMillis, endTimeMillis, flag);
                    TimeZone.setDefault(null);
                }
		    }
		} else {
			// Outside the Korean locale, the date is textual and every field is abbreviated.
			int flag = DateUtils.FORMAT_SHOW_WEEKDAY
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL;

            synchronized (TimeZone.class) {
                TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
                timeStr = DateUtils.formatDateRange(context, startTimeMillis, endTimeMillis, flag);
                TimeZone.setDefault(null);
            }
		}

		return timeStr;
	}
	
	public static String getRangeTime(Context context, long startTimeMillis, long endTimeMillis, String timeZone) {
		String timeStr;
		
		if (TextUtils.isEmpty(timeZone)) {
			timeZone = TimeUtils.getTimeZone(context);
		}
		

		boolean isKoreaLocale = DeviceUtils.isKoreaLocale(context);

		if (isKoreaLocale) {
			// The Korean locale adds FORMAT_NUMERIC_DATE. Otherwise both branches show time,
			// weekday and date with abbreviated names.
			int flag = DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_WEEKDAY
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_WEEKDAY
					| DateUtils.FORMAT_ABBREV_MONTH
					| DateUtils.FORMAT_NUMERIC_DATE;

            // Uses the same default-zone swap under the TimeZone class lock as getRangeDate.
            synchronized (TimeZone.class) {
                TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
                timeStr = DateUtils.formatDateRange(context, startTimeMillis, endTimeMillis, flag);
                TimeZone.setDefault(null);
            }
		} else {
			int flag = DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_WEEKDAY
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_WEEKDAY
					| DateUtils.FORMAT_ABBREV_MONTH;

            synchronized (TimeZone.class) {
                TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
                timeStr = DateUtils.formatDateRange(context, startTimeMillis, endTimeMillis, flag);
                TimeZone.setDefault(null);
            }
		}
		
		return timeStr;
	}

    public static boolean isSamsungGalaxyS2HD() {
        // Matches the model prefix exactly, and the manufacturer ignoring case.
        return android.os.Build.MODEL.startsWith("SHV-E120") && android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is skipped, and any Throwable from close is swallowed, errors included.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
        }
    }
}
