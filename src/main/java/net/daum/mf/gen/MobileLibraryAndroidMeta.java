/*
 * Exposes the library's version as a fixed string through a static getter.
 */
package net.daum.mf.gen;

public class MobileLibraryAndroidMeta {
	protected MobileLibraryAndroidMeta(){}
	
	public static String getVersion() {
		return "1.2.14";
	}
}
