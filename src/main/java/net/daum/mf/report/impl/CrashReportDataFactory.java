/*
 * Builds the key-value record sent for a crash from the throwable plus device, app and network
 * state. The service name, WebView URL and debug flag are set by callers and read each time
 * createCrashData runs, so they must be set beforehand to appear in a report. Private helpers pick
 * the error-type key, derive the host from the stored URL, render the stack trace and name the
 * network type. getNativeStackTrace separately joins native frame strings into one text.
 */
package net.daum.mf.report.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import net.daum.mf.misc.AppVersion;
import net.daum.mf.report.MobileReportLibrary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CrashReportDataFactory {

	private static final Log log = LogFactory.getLog(CrashReportDataFactory.class);

	/**
	 * Values written to MA_DEBUG_ENABLED; _debugMode holds one of them and starts as "no".
	 */
	private static final String DEBUG_MODE_ENABLED = "yes";
	private static final String DEBUG_MODE_DISABLED = "no"; 
	
	private final Context _context;
	private final Time _appStartDate;

	/**
	 * Last WebView URL given by the caller; when non-null it enables the WebView check in
	 * getErrorType and supplies HOST and REFERER.
	 */
	private String _url = null;
	private String _serviceName = null;
	private String _debugMode = DEBUG_MODE_DISABLED;

	public CrashReportDataFactory(Context context, Time appStartDate) {
		_context = context;
		_appStartDate = appStartDate;
	}

	public void setServiceName(String service) {
		_serviceName = service;
	}

	public String getServiceName() {
		return _serviceName;
	}
	
	public void setWebviewUrl(String url) {
		_url = url;
	}

	public String getWebviewUrl() {
		return _url;
	}

	public void setDebugEnabled(boolean enabled) {
		if (enabled) {
			_debugMode = DEBUG_MODE_ENABLED;
		} else {
			_debugMode = DEBUG_MODE_DISABLED;
		}
	}
	
	/**
	 * A record is returned even when collection fails. A null throwable skips the KEY, HOST,
	 * REFERER, stack and memory-dump entries, while the device and app fields are still collected.
	 */
	public CrashReportInfo createCrashData(Throwable th) {

		CrashReportInfo crashReportData = new CrashReportInfo();

		try {
			crashReportData.put(ReportField.SERVICE, _serviceName);
			
			crashReportData.put(ReportField.MA_REPORT_LIB_VERSION, MobileReportLibrary.getInstance().getVersion());
			crashReportData.put(ReportField.MA_PLATFORM, "android");
			
			if( th != null ) {
				String errorType = getErrorType(th);
				crashReportData.put(ReportField.KEY, errorType);
			
				// HOST and REFERER are added together, only when a host can be derived from the
				// stored URL.
				String host = getHost();
					
				if(!TextUtils.isEmpty(host)) {
					crashReportData.put(ReportField.HOST, host);
					crashReportData.put(ReportField.REFERER, _url);
				}
			
				crashReportData.put(ReportField.MA_STACK_TRACE, getStackTrace(th));
				
				// memory dump info(when OOM, can't be get)
				if( !(th instanceof OutOfMemoryError)) {
					crashReportData.put(ReportField.MA_DUMPSYS_MEMINFO, ApplicationMemoryUsageUtil.getMemoryUsageData());
				}
			}
			
			crashReportData.put(ReportField.MA_DEBUG_ENABLED, _debugMode);
			crashReportData.put(ReportField.MA_PACKAGE_NAME, _context.getPackageName());
			crashReportData.put(ReportField.MA_USER_APP_START_DATE, _appStartDate.format3339(false));
			crashReportData.put(ReportField.MA_PHONE_MODEL, android.os.Build.MODEL);
			crashReportData.put(ReportField.MA_BRAND, android.os.Build.BRAND);
			crashReportData.put(ReportField.MA_SDK_VERSION, android.os.Build.VERSION.RELEASE);
			
			crashReportData.put(ReportField.MA_CPU_ABI, Build.CPU_ABI);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				// CPU_ABI2 exists only from API level 8 (FROYO), so older devices omit
				// MA_CPU_ABI2.
				crashReportData.put(ReportField.MA_CPU_ABI2, Build.CPU_ABI2);
			}
			crashReportData.put(ReportField.MA_DISPLAY, Build.DISPLAY);
			
			crashReportData.put(ReportField.MA_TOTAL_MEM_SIZE, Long.toString(InternalMemoryUsageUtil.getTotalMemorySize()));
			crashReportData.put(ReportField.MA_AVAILABLE_MEM_SIZE, Long.toString(InternalMemoryUsageUtil.getAvailableMemorySize()));
			
			final Time curDate = new Time();
			curDate.setToNow();
			crashReportData.put(ReportField.MA_USER_CRASH_DATE, curDate.format3339(false));
			
			crashReportData.put(ReportField.MA_INSTALLATION_ID, Installation.id(_context));
			
			crashReportData.put(ReportField.MA_DEVICE_FEATURES, DeviceFeatureUtil.getAvailableFeatures(_context));
			crashReportData.put(ReportField.MA_ENVIRONMENT, MethodRetrieverUtil.getMethodAndResults(Environment.class));

			String app_version_name = AppVersion.getVersion(_context);
			crashReportData.put(ReportField.MA_APP_VERSION_NAME, app_version_name != null ? app_version_name : "not set");
			
			crashReportData.put(ReportField.MA_NETWORK, getNetworkType());  

		} catch (Throwable t) {
			// A failure here ends collection early: fields already put stay, later ones are
			// missing, and the partial record is still returned.
			log.debug("Error while retrieving crash data", t);
		}

		return crashReportData;
	}
	
	/**
	 * A connected network whose type name is "MOBILE" gives "mobile" and any other connected type
	 * gives "wifi". A missing context, connectivity service or active connection yields a
	 * descriptive message instead.
	 */
	private String getNetworkType() {
		String netType;
		if (_context == null) {
			netType = "Context was not given";
		} else {
			ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm == null) {
				netType = "Couldn't get the connection manager";
			} else {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					netType = "No network activated";
				} else {
					// WIFI or MOBILE
					if (info.getTypeName().equals("MOBILE")) {
						netType = "mobile";
					} else {
						netType = "wifi";
					}
				}
			}
		}
		return netType;
	}

	private String getHost() {
		String host;
		if (_url == null) {
			host = "";
		} else {
			host = null;
			URL hostUrl;
			try {
				hostUrl = new URL(_url);
				host = hostUrl.getHost();
			} catch (MalformedURLException e) {
				log.debug("Not a valid url");
			}
		}
		return host;
	}

	/**
	 * With a URL set, any stack frame whose class name contains "webkit" or "webview" in any
	 * letter case decides the key, so even a NullPointerException thrown inside a WebView class
	 * becomes AND_JAVA_WEBVIEW_ERROR. Otherwise the throwable's own type decides, with subclasses
	 * matching through instanceof.
	 */
	private String getErrorType(Throwable th) {
		String errorType = null;
		// Check whether it is webview error(contains webkit, webview classses in the stacktrace)
		if( _url != null ) {
			StackTraceElement[] stack = th.getStackTrace();
			for (StackTraceElement element : stack) {
				if (element.getClassName().toLowerCase().contains("webkit") || element.getClassName().toLowerCase().contains("webview")) {
					errorType = "AND_JAVA_WEBVIEW_ERROR";
					break;
				}
			}
		}
		// for non-webview error
		if (errorType == null) {
			if (th instanceof NullPointerException) {
				errorType = "AND_JAVA_NULL_POINTER_ACCESS";
			} else if (th instanceof OutOfMemoryError) {
				errorType = "AND_JAVA_OUT_OF_MEMORY";
			} else {
				errorType = "AND_JAVA_GENERAL_ERROR";
			}
		}
		return errorType;
	}

	/**
	 * Joins the non-empty entries, each followed by a newline, so {"a", "", "b"} yields "a\nb\n".
	 */
	public String getNativeStackTrace(String[] stacktraces) {
		// NDK 스택 정보를 수신했을 경우,
		final StringWriter result = new StringWriter();

		for (String stacktrace : stacktraces) {
			if (TextUtils.isEmpty(stacktrace) == false) {
				result.write(stacktrace);
				result.append('\n');
			}
		}
		String stacktraceAsString = result.toString();
		return stacktraceAsString;
	}

	/**
	 * Renders the full printStackTrace output, including any cause chain, as one string; a null
	 * throwable gives an empty string.
	 */
	private static String getStackTrace(Throwable th) {

		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);

		Throwable cause = th;
		if (cause != null) {
			cause.printStackTrace(printWriter);
		}

		String stacktraceAsString = result.toString();
		printWriter.close();
		
		return stacktraceAsString;
	}
}
