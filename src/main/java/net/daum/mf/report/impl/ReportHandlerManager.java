/*
 * Holds the process-wide crash-reporting state in one eagerly created instance. init stores the
 * context and builds the data factory and file persister; the enable and send methods depend on
 * that. sendCrashReportIfCrashedBefore checks connectivity, takes the given record or the one
 * saved in the crash info file, and posts it on a background thread. If the post does not return
 * status 200, the record is written back to that file so a later call can retry it.
 */
package net.daum.mf.report.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.daum.mf.common.net.WebClient;
import net.daum.mf.common.net.impl.Cookie;
import net.daum.mf.report.impl.n.NativeCrashHandler;
import net.daum.mf.report.impl.n.NativeReportLibraryLoader;
import net.daum.mf.tiara.TiaraManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ReportHandlerManager {
	
	private static final Log log = LogFactory.getLog(ReportHandlerManager.class);
	
	/**
	 * Set only after init succeeds with a non-null context; the enable methods do nothing while it
	 * is false.
	 */
	private boolean _initialized = false;
	private Context _context;

	private NativeCrashHandler _nativeCrashHandler = null;
	
	private CrashReportDataFactory _crashReportDataFactory = null;
	private CrashReportFilePersister _fileManager = null;
	
	private static final String REPORT_URL = "http://crash-report.example/put/";
	
	public final static String CRASH_INFO_FILE_NAME = "crash_info.xml";
	
	private final static ReportHandlerManager _instance = new ReportHandlerManager(); 
	
	public static ReportHandlerManager getInstance() {
		return _instance;
	}
	
	/**
	 * A null context leaves the manager uninitialized, so a later call can still succeed. A second
	 * call after success only logs and keeps the first factory and persister.
	 */
	public void init(Context context) {
		if (_initialized) {
			log.error("ReportHandler has been already initialized...");
		} else {
			if (context != null) {
				_context = context;
				
				Time appStartDate = new Time();
				appStartDate.setToNow();
				
				_crashReportDataFactory = new CrashReportDataFactory(_context, appStartDate);
				_fileManager = new CrashReportFilePersister(_context);
				
				_initialized = true;
			}
		}
	}
	
	public void enableJavaCrashHandler() {
		if (_initialized) {
			JavaCrashHandler.getInstance().init(_context);
		}
	}
	
	/**
	 * The native library is loaded first. A handler is created and registered only if loading
	 * worked and none exists yet, so repeated calls register once.
	 */
	public void enableNativeCrashHandler() {
		if (_initialized) {
			NativeReportLibraryLoader.loadLibrary();

			if (NativeReportLibraryLoader.isLoaded()) {
				if (_nativeCrashHandler == null) {
					_nativeCrashHandler = new NativeCrashHandler();
					_nativeCrashHandler.registerHandler();
				}
			}
		}		
	}
	
	// 실제적으로 크래시 리포트 전송
	private static void sendCrashReportAsync(CrashReportInfo crashInfo) {
		
		// Stays -1 unless requestPost succeeds, so any exception or failed request falls into the
		// save-for-retry branch below.
		int retCode = -1;
		String serviceName = crashInfo.getProperty(ReportField.SERVICE);

		try {

			// get report url
			String reportUtl = REPORT_URL + serviceName;
			// SERVICE is taken out so it goes into the path, not among the posted fields; it is
			// put back below if sending fails.
			crashInfo.remove(ReportField.SERVICE);
			
			// prepare client
			WebClient client = new WebClient();

			client.setConnectionTimeout(10000);
			client.setSocketTimeout(10000);

			client.setHeader("User-Agent", getUserAgent());
			
			client.setKeepAlive(false);

			// Parsed cookies are joined as "name=value; " pairs, so cookies a=1 and b=2 give "a=1;
			// b=2; ". Without Tiara initialized the string stays empty.
			final StringBuilder sbCookies = new StringBuilder();
			if (TiaraManager.getInstance().isInitialized()) {
				String[] cookies = TiaraManager.getInstance().getTiaraCookies();
				for (int i = 0; i < cookies.length; i++) {
					String cookieValue = cookies[i];
					if (cookieValue != null) {
						Cookie cookie = Cookie.parseCookie(cookieValue);
						if (cookie != null) {
							sbCookies.append(cookie.getName() + "=" + cookie.getValue() + "; ");
						}
					}
				}
			}
			
			final ArrayList<NameValuePair> params = getParamsAsString(crashInfo);

			if (crashInfo.getProperty(ReportField.REFERER) != null) {
				client.setHeader("REFERER", crashInfo.getProperty(ReportField.REFERER));
			}
			// Send the report
			if (client.requestPost(reportUtl, params, sbCookies.toString()) == true) {
				retCode = client.getStatusCode();
			}

		} catch (IOException e) {
			log.error("Failed to send crash report", e);
			
		} catch (Throwable e) {
			log.error("Failed to send crash report", e);
			
		}

		// 성공하면 200이 리턴
		if (retCode == 200) {
			log.info("Successfully completed sending crash report");
		} else {
			log.error("Failed to send crash report");
			
			// 크래시 데이터를 재전송을 위해 저장
			crashInfo.put(ReportField.SERVICE, serviceName);
			// Saved through the singleton, since this static method runs on the sender thread.
			getInstance().saveCrashInfo(crashInfo);
		}
	}
	
	/**
	 * A null argument means the report saved earlier is sent, if there is one. Without an active
	 * connection nothing is sent and the saved file is left for a later call.
	 */
	public void sendCrashReportIfCrashedBefore(final CrashReportInfo crashInfo) {
		
		ConnectivityManager cm = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			log.error("Network info is not available");
		} else {

			CrashReportInfo crashInfoToSend = crashInfo;
			
			// 넘겨받은 crash info가 없다면, 저장해둔 crash 데이터가 있는지 확인.
			if (crashInfoToSend == null) {
				crashInfoToSend = _fileManager.load(CRASH_INFO_FILE_NAME);
				// When a saved record is found, the file is cleared before sending; if the post
				// then fails, the sender thread stores the record again.
				if (crashInfoToSend == null) {
					log.info("There's no crash info");
					return;
				}
	
				// data clear
				_fileManager.clear(CRASH_INFO_FILE_NAME);
			}
			
			// 서비스 네임 확인
			if (crashInfoToSend.getProperty(ReportField.SERVICE) == null) {
				// A record without SERVICE is dropped here; if it came from the file, that file
				// has already been cleared.
				log.info("The service name for crash reporting should be given");
			} else {
				log.info("Sending the crash report");
				final CrashReportInfo info_final = crashInfoToSend;
	
				// 별도의 Thread에서 전송
				final Thread thread = new Thread(new Runnable() {
					public void run() {
						sendCrashReportAsync(info_final);
					}
				}, "CrashReportSender");
	
				thread.start();
			}
		}
	}
	
	// user-agent 세팅
	private static String getUserAgent() {
		String userAgent = String.format("MobileReportLibrary (Linux; U; Android %s; %s-%s)",
				android.os.Build.VERSION.RELEASE, 
				Locale.getDefault().getLanguage(),
				Locale.getDefault().getCountry());
		return userAgent;
	}
	
	public void clearCrashInfo() {
		_fileManager.clear(CRASH_INFO_FILE_NAME);
	}
	
	public void saveCrashInfo(final CrashReportInfo data) 
	{
		// crash report data에 필수 정보가 모자라는 경우에는 저장하지 않도록 함
		if(data.get(ReportField.SERVICE) != null) {
			_fileManager.store(data, CRASH_INFO_FILE_NAME);
		}
	}
	
	public CrashReportDataFactory getCrashReportDataFactory() {
		return _crashReportDataFactory;
	}

	/**
	 * Converts an Enum Map to a list of name-value parameters with lower-case keys,
	 * using an empty string for null values
	 *
	 */
	private static ArrayList<NameValuePair> getParamsAsString(EnumMap<ReportField, String> parameters) {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		String preliminaryValue = null;
		
		for (final Map.Entry<ReportField, String> entry : parameters.entrySet())
		{
			// Keys are the enum constant names in lower case, so MA_PHONE_MODEL becomes
			// "ma_phone_model"; EnumMap iterates in declaration order, which sets the order of the
			// posted fields.
			final String key = entry.getKey().toString().toLowerCase();
			preliminaryValue = entry.getValue();
			if(preliminaryValue == null)
			{
				preliminaryValue = "";
			}
			params.add(new BasicNameValuePair(key, preliminaryValue));
		}
		return params;
	}

}
