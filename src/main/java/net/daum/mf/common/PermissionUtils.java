package net.daum.mf.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Permission checks against the permissions the app's manifest requests (granted at install time
 * for the app's target level).
 */
public final class PermissionUtils {
	private static final Log log = LogFactory.getLog(PermissionUtils.class);

	private PermissionUtils() {
	}

	/**
	 * Same as hasPermission, but logs an error naming the missing permission.
	 */
	public static boolean checkMandatoryPermission(Context context, String permission) {
		if (hasPermission(context, permission)) {
			return true;
		}
		log.error("Missing mandatory permission in AndroidManifest.xml: " + permission);
		return false;
	}

	public static boolean hasPermission(Context context, String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String requested : info.requestedPermissions) {
					if (requested.equals(permission)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			log.error(null, e);
		}
		return false;
	}
}
