/*
 * Loads the native library at most once per process and records whether that worked. isLoaded lets
 * callers skip native crash reporting when it did not.
 */
package net.daum.mf.report.impl.n;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the native crash handler library; a missing library only leaves native reports off.
 */
public final class NativeReportLibraryLoader {

	private static final Log log = LogFactory.getLog(NativeReportLibraryLoader.class);

	private static final String LIBRARY_NAME = "MobileReportLibrary";

	private static boolean _loaded = false;

	private NativeReportLibraryLoader() {
	}

	public static synchronized void loadLibrary() {
		if (_loaded) {
			return;
		}
		try {
			System.loadLibrary(LIBRARY_NAME);
			// Set only after a successful load, so a failed attempt can be retried by a later
			// call.
			_loaded = true;
		} catch (UnsatisfiedLinkError e) {
			log.error("Native report library is not available", e);
		}
	}

	public static synchronized boolean isLoaded() {
		return _loaded;
	}
}
