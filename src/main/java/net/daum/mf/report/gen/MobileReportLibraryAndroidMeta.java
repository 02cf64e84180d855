/*
 * Supplies the fixed library version string that crash reports and logs include.
 */
package net.daum.mf.report.gen;

public class MobileReportLibraryAndroidMeta {

	protected MobileReportLibraryAndroidMeta() {
	}
	
	public static String getVersion() {
		return "1.3.9";
	}
}
