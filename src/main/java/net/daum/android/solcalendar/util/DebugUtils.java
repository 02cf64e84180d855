/*
 * Flattens log arguments into one comma-separated string and forwards only Exceptions, with that
 * string, to Crashlytics. The d, i, w and v methods accept arguments and do nothing. isDebuggable
 * reads the app's debuggable flag from its package info.
 */
package net.daum.android.solcalendar.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

public class DebugUtils {
    /**
     * Only an Exception reaches Crashlytics. An Error or a null throwable is formatted and then
     * dropped, and the message is logged at ERROR level before the exception is recorded.
     */
    public static void e(String tag, Throwable e, Object... message) {
        StringBuilder out = new StringBuilder();
        buildDebugMessage(out, message);
        if (e instanceof Exception) {
            Crashlytics.log(Log.ERROR, tag, out.toString());
            Crashlytics.logException((Exception)e);
        }
    }

    /**
     * Formats the arguments like the overload above but sends them nowhere.
     */
    public static void e(String tag, Object... message) {
        StringBuilder out = new StringBuilder();
        buildDebugMessage(out, message);
    }

    public static void d(String tag, Object... message) {
    }

    public static void i(String tag, Object... message) {
    }

    public static void w(String tag, Object... message) {
    }
    
    public static void v(String tag, Object... message) {
    }

    private static String getTagnameWithLineNumber(String tag) {
        // Takes the frame at fixed depth 4, so it names the intended caller only when reached
        // through exactly that many frames. The output is the tag, a tab, then "##
        // SimpleClass.method(line) ##".
        StackTraceElement sElem = Thread.currentThread().getStackTrace()[4];

        String s        = sElem.getClassName().substring(sElem.getClassName().lastIndexOf(".") + 1);
        String methodName = sElem.getMethodName();
        String s1       = "(" + sElem.getLineNumber() + ")";
        
        return tag + "\t## " + s + "." + methodName + s1 + " ##";
    }

    /**
     * Arrays, primitive ones included, are read through reflection and flattened recursively. Date
     * and Calendar values use the pattern below with a zone offset, and every item, null included,
     * is followed by ", ".
     */
    private static void buildDebugMessage(StringBuilder out, Object... message) {
        for (int i = 0; i < message.length; i++) {
            Object msg = message[i];
            if (msg != null && msg.getClass().isArray()) {
                Object[] items = new Object[Array.getLength(msg)];
                for (int j = 0; j < items.length; j++) {
                    items[j] = Array.get(msg, j);
                }
                buildDebugMessage(out, items);
            } else if (msg instanceof String) {
                out.append(msg);
                out.append(", ");
            } else if (msg instanceof Date) {
                out.append(DateFormatUtils.format((Date)msg, "yyyy-MM-dd'T'HH:mm:ssZZ"));
                out.append(", ");
            } else if (msg instanceof Calendar) {
                out.append(DateFormatUtils.format((Calendar)msg, "yyyy-MM-dd'T'HH:mm:ssZZ"));
                out.append(", ");
            } else {
                if(msg != null) {
                    out.append(msg.toString());
                    out.append(", ");
                } else {
                    out.append("null");
                    out.append(", ");
                }
            }
        }
    }

    public static boolean isDebuggable(Context ctx) {
        // Starts as true, so a failed package lookup or a null on the way reports the app as
        // debuggable.
        boolean debuggable = true;

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            debuggable = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException npe){
        }

        return debuggable;
    }

}
