/*
 * A single shared instance installs itself as the process's default uncaught-exception handler and
 * remembers the handler that was there before. When a thread dies, it asks ReportHandlerManager to
 * build and save crash data. It then passes the exception on, so the earlier handler still runs.
 */
package net.daum.mf.report.impl;

import android.content.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves an uncaught exception as crash data (sent at the next start by sendPendingCrashReport),
 * then hands it to the handler that was installed before.
 */
public final class JavaCrashHandler implements Thread.UncaughtExceptionHandler {

	private static final Log log = LogFactory.getLog(JavaCrashHandler.class);

	private static final JavaCrashHandler _instance = new JavaCrashHandler();

	private Thread.UncaughtExceptionHandler _previousHandler;

	public static JavaCrashHandler getInstance() {
		return _instance;
	}

	public synchronized void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init does nothing, which keeps _previousHandler from pointing at this instance
		// and calling itself without end.
		if (current != this) {
			_previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void uncaughtException(Thread thread, Throwable th) {
		// Any Throwable thrown while saving is caught, so a failed save never stops the hand-off
		// below.
		try {
			ReportHandlerManager manager = ReportHandlerManager.getInstance();
			manager.saveCrashInfo(manager.getCrashReportDataFactory().createCrashData(th));
			log.info("Saved crash info");
		} catch (Throwable t) {
			log.error("Failed to save crash info", t);
		}
		if (_previousHandler != null) {
			_previousHandler.uncaughtException(thread, th);
		} else {
			log.error("Uncaught exception in thread " + thread.getName(), th);
		}
	}
}
