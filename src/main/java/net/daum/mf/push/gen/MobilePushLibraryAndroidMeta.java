package net.daum.mf.push.gen;

/**
 * The Class MobilePushLibraryAndroidMeta.
 */
public class MobilePushLibraryAndroidMeta {
	/**
	 * Instantiates a new mobile push library meta.
	 */
	protected MobilePushLibraryAndroidMeta()
	{
	}
	
	/**
	 * Version.
	 *
	 * @return the string
	 */
	public static String getVersion()
	{
		// Hard-coded library version returned by getVersion.
		return "1.2.6";
	}
}
