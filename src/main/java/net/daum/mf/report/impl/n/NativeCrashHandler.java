/*
 * Saves crash details raised from native code into the crash report store. registerHandler turns
 * on the native signal handler. The static hasCrashed builds a report from a new
 * NativeCrashException, adds the error type and any native stack trace, then saves it through the
 * shared ReportHandlerManager.
 */
package net.daum.mf.report.impl.n;

import net.daum.mf.report.NativeCrashException;
import net.daum.mf.report.impl.CrashReportDataFactory;
import net.daum.mf.report.impl.CrashReportInfo;
import net.daum.mf.report.impl.ReportField;
import net.daum.mf.report.impl.ReportHandlerManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NativeCrashHandler {

    private static final Log log = LogFactory.getLog(NativeCrashHandler.class);

    /**
     * Any failure while building or saving the report is caught and logged at debug level, so the
     * error never reaches the caller.
     */
    public static void hasCrashed(String errorType, String[] stacktrace) {
        try {
            // The exception gives the factory a Throwable to build the report from; the native
            // frames go into their own field below.
            NativeCrashException e = new NativeCrashException();
            ReportHandlerManager instance = ReportHandlerManager.getInstance();
            CrashReportDataFactory crashReportDataFactory = instance.getCrashReportDataFactory();
            CrashReportInfo crashReportInfo = crashReportDataFactory.createCrashData(e);
            crashReportInfo.put(ReportField.KEY, errorType);
            // A null or empty array leaves the native stack trace field unset.
            if (stacktrace != null && stacktrace.length > 0) {
                String nativesStacTtrace = crashReportDataFactory.getNativeStackTrace(stacktrace);
                crashReportInfo.put(ReportField.MA_NATIVE_STACK_TRACE, nativesStacTtrace);
            }
            instance.saveCrashInfo(crashReportInfo);
            log.info("Finished saving crash data");
        } catch (Throwable ignored) {
            log.debug("Error while saving native crash information", ignored);
        }
    }

    public void registerHandler() {
        // The boolean result is discarded, so a failed install goes unnoticed here.
        enableNativeCrashHandler();
    }

    /**
     * Enable handler for crash signals.
     *
     * @return true if handler is enabled, false otherwise
     */
    private native boolean enableNativeCrashHandler();
}
