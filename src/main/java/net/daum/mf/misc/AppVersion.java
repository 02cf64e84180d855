package net.daum.mf.misc;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersion {

	private AppVersion() {
	}

	/**
	 * @return the app's versionName, or null when it can't be read
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
