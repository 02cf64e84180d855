package net.daum.mf.report;

import android.app.Application;
import android.text.TextUtils;

import net.daum.mf.common.PermissionUtils;
import net.daum.mf.report.gen.MobileReportLibraryAndroidMeta;
import net.daum.mf.report.impl.CrashReportDataFactory;
import net.daum.mf.report.impl.CrashReportInfo;
import net.daum.mf.report.impl.ReportField;
import net.daum.mf.report.impl.ReportHandlerManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MobileApp SDK 안드로이드에서 사용하는 리포트 라이브러리를 초기화하고, 주요 기능을 사용하기 위한 클래스입니다.<br/><br/>
 * 
 * 다음과 같은 기능이 있습니다:<br/>
 * <ul>
 *  <li>앱 오류 리포팅</li>
 *  <li>자바 코드에서 발생한 예외 및 native (jni) 레벨에서 발생한 에러 메시지 전송 </li>
 *  <li>앱 버전, 폰 정보, 네트워크 사용환경등의 정보 전송</li>
 * </ul>
 */
public final class MobileReportLibrary {

	private volatile static MobileReportLibrary _instance = null; 
	
	private Application _app;
	private boolean _initialized = false;
	
	private Log log = LogFactory.getLog(MobileReportLibrary.class);
	
	private MobileReportLibrary() {
	}

	/**
	 * MobileReport라이브러리의 Singleton 인스턴스를 반환합니다.
	 * @return MobileReport 라이브러리의  MobileReportLibrary 객체 인스턴스.
	 */
	public static MobileReportLibrary getInstance() {
		if (_instance == null) {
			synchronized (MobileReportLibrary.class) {
				if (_instance == null) {
					_instance = new MobileReportLibrary();
				}
			}
		}
		return _instance;
	}

	/**
	 * 릴리즈 버전 정보를 반환합니다.<br/>
	 * 
	 * @return 라이브러리 버전
	 */
	public String getVersion() {
		return MobileReportLibraryAndroidMeta.getVersion();
	}

	/**
	 * MobileApp-SDK Android 리포트 라이브러리를 초기화합니다.<br/>
	 * 해당 함수를 호출하지 않으면 모든 기능이 동작하지 않으므로, 가능한한 빨리 초기화할 것을 권장합니다.<br/>
	 * 
	 * 초기화에 성공하면, 다음과 같은 기능을 사용할 수 있습니다:
	 * <ul>
	 *  <li>자바 레벨에서 발생한 오류에 대한 리포팅 (사용자 캐치 예외도 가능)</li>
	 *  <li>네이티브 레벨에서 발생한 에러에 대한 리포팅</li>
	 * </ul>
	 * <b>manifest파일에 INTERNET 퍼미션과 ACCESS_NETWORK_STATE 퍼미션이 필요합니다.</b>
	 * 
	 * @param app Application 객체 인스턴스
	 * @param serviceName 리포팅에 사용할 서비스 이름. 반드시 입력해야 합니다.
	 * @param customParams 리포트 라이브러리의 사용자 정의 설정값을 초기화할 때 사용합니다. null인 경우 디폴트 값을 사용합니다. 
	 * @throws IllegalArgumentException
	 * <ul>
	 * <li>app이 null일때</li>
	 * <li>serviceName 값이 없을 때</li>
	 * </ul>
	 */
	public void initializeLibrary(Application app, String serviceName, ReportParams customParams)
			throws IllegalArgumentException {
		// 이미 초기화된 경우
		if (_initialized) {
			log.info("Already initialized the library");
			return;
		}
		if (app == null) {
			throw new IllegalArgumentException("Application is required");
		}
		if (TextUtils.isEmpty(serviceName)) {
			throw new IllegalArgumentException("The service name for reporting is required");
		}
		
		if(!PermissionUtils.checkMandatoryPermission(app.getApplicationContext(), "android.permission.INTERNET"))
			return;
		if(!PermissionUtils.checkMandatoryPermission(app.getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE"))
			return;
		
		try {
			_app = app;
			
			// 리포트 핸들 매니저 초기화
			ReportHandlerManager.getInstance().init(_app.getApplicationContext());
			
			// crash info factory 세팅
			CrashReportDataFactory crashInfoFactory = ReportHandlerManager.getInstance().getCrashReportDataFactory();
			crashInfoFactory.setServiceName(serviceName);
		
			ReportParams params = customParams;
			if (params == null) {
				params = new ReportParams();
			}
			
			// 자바 crash handler 세팅
			ReportHandlerManager.getInstance().enableJavaCrashHandler();
			
			// JNI Crash handler 세팅
			if (params != null && params.getUseJNICrashReport()) {
				ReportHandlerManager.getInstance().enableNativeCrashHandler();
			}
			
			log.info("[MobileReportLibrary] Version : " + getVersion());

			_initialized = true;
		} catch (Throwable e) {
			log.error(null, e);
		}
	}

	public void finalizeLibrary() {
	}

	/**
	 * 초기화 정보를 반환합니다.
	 * @return 초기화 되었는지의 여부
	 */
	public boolean isInitialized() {
		return _initialized;
	}

	/**
	 * 디버깅 데이터 수집 여부를 설정합니다. 디버깅 수집을 허용하려면 true 입력, 거부하려면 false를 입력합니다.<br/>
	 * 
	 * @param debugMode 디버깅데이터 수집허용여부
	 */
	public void setDebugEnabled(boolean debugMode) {
		if (!_initialized) {
			log.info("Initialize the library first");
		} else {
			// 수집 여부 설정
			CrashReportDataFactory crashInfoFactory = 
					ReportHandlerManager.getInstance().getCrashReportDataFactory();
			crashInfoFactory.setDebugEnabled(debugMode);
		}
	}
	
	/**
	 * 웹뷰에서 화면 이동시 변경된 URL정보를 설정합니다. <br/>
	 * WebView의 URL이 변경되었을 때 setCurrentWebViewUrl()을 통해 새로운 URL을 지정해 주면 됩니다.
	 * 
	 * @param url 변경된 URL 정보
	 */
	public void setCurrentWebViewUrl(String url) {
		if (!_initialized) {
			log.info("Initialize the library first");
		} else {
			try {
				// 웹뷰 URL 설정
				CrashReportDataFactory crashInfoFactory = 
						ReportHandlerManager.getInstance().getCrashReportDataFactory();
				crashInfoFactory.setWebviewUrl(url);
			} catch (Throwable e) {
				log.error(null, e);
			}
		}
	}
	
	/**
	 * 저장된 오류 데이터가 있는지 확인하고, 있으면 전송합니다.
	 */
	public void sendPendingCrashReport() {
		if (!_initialized) {
			log.info("Initialize the library first");
		} else {
			try {
				// 발생한 오류 리포팅
				ReportHandlerManager.getInstance().sendCrashReportIfCrashedBefore(null);
			} catch (Throwable e) {
				log.error(null, e);
			}
		}
	}
	
	/**
	 * 사용자 오류 데이터를 수집하고, 오류 데이터를 전송합니다.
	 * 
	 * @param th 예외 개체
	 */
	public void sendCrashReport(Throwable th) {
		sendCrashReport(th, null);
	}
	
	/**
	 * 사용자 오류 데이터를 수집하고, 오류 데이터를 전송합니다.<br/>
	 * 
	 * @param th 예외 개체
	 * @param serviceName 서비스 이름
	 */
	public void sendCrashReport(Throwable th, String serviceName) {
		if (!_initialized) {
			log.debug("Initialize the library first");
		} else if (th == null) {
			log.debug("You should provide a throwable object");
		} else {
			try {
				ReportHandlerManager reportHandlerManager = 
						ReportHandlerManager.getInstance();
				
				CrashReportDataFactory crashReportDataFactory = 
						reportHandlerManager.getCrashReportDataFactory();

				// collect the exception together with environment infos
				CrashReportInfo crashReportInfo = crashReportDataFactory.createCrashData(th);
				
				if (!TextUtils.isEmpty(serviceName)) {
					crashReportInfo.put(ReportField.SERVICE, serviceName);
				}
				// 사용자 캐치 예외용 KEY
				crashReportInfo.put(ReportField.KEY, "AND_CUSTOM_CAUGHT_EXCEPTION");
				
				reportHandlerManager.sendCrashReportIfCrashedBefore(crashReportInfo);
			} catch (Throwable t) {
				log.error(null, t);
			}
		}
	}
}
