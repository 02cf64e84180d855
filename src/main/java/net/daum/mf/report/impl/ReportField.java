package net.daum.mf.report.impl;

/**
 * 크래시 리포트 데이터를 세팅하기 위한 파라미터 키값 목록
 */
public enum ReportField {
    SERVICE,                // 서비스 이름
    KEY,                    // error type 키 값
    HOST,                   // host(webview 사용시)
    REFERER,                // referer
    EXTRA,              // (기타) 참고출력 data

    MA_REPORT_LIB_VERSION,  // (기타) Report lib 버전
    MA_PLATFORM,            // (기타) 플렛폼 명시

    MA_NETWORK,             // (Device) mobile, wifi
    MA_APP_VERSION_NAME,    // (App) 사용자 앱 버전
    MA_PACKAGE_NAME,        // (App) 사용자 앱 package name

    MA_PHONE_MODEL, 		// (Device) Phone model
    MA_BRAND, 				// (Device) Device brand
    MA_CPU_ABI, 			// (Device) Cpu abi
    MA_CPU_ABI2, 			// (Device) Cpu abi2
    MA_DISPLAY, 			// (Device) Display
    MA_SDK_VERSION,         // (Device) device sdk
    MA_TOTAL_MEM_SIZE, 		// (Device) Total memory size
    MA_AVAILABLE_MEM_SIZE, 	// (Device) Available memory size

    MA_STACK_TRACE,         // (stack) Java App stack trace(Exception)
    MA_NATIVE_STACK_TRACE,  // (stack) Native App stacktrace(Signal Handling)

    MA_USER_APP_START_DATE, // (App) App start time
    MA_USER_CRASH_DATE,     // (App) App crash time

    MA_DUMPSYS_MEMINFO,     // (App) Memory info for App process
    MA_INSTALLATION_ID,  	// (App) Installation id

	MA_DEVICE_FEATURES,
	MA_ENVIRONMENT,

	MA_DEBUG_ENABLED,		// (App) 디버깅 수집 허용 여부

}
