package net.daum.mf.report;

/**
 * 리포트 라이브러리의 사용자 정의 설정값.
 */
public class ReportParams {

	// Native (JNI) crash reports are on unless the app turns them off.
	private boolean _useJNICrashReport = true;

	public void setUseJNICrashReport(boolean use) {
		_useJNICrashReport = use;
	}

	public boolean getUseJNICrashReport() {
		return _useJNICrashReport;
	}
}
