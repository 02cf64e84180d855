package net.daum.mf.common.net;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * HTTP 요청에 쓰는 값들.
 */
public class HttpProtocolUtils {

	/**
	 * "service/versionName (Linux; U; Android release; lang-country)", like the report library's
	 * agent, with the calling service and the app's version in front.
	 */
	public static String getUserAgent(Context context, String serviceName) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the version stays empty
		}
		return String.format("%s/%s (Linux; U; Android %s; %s-%s)", serviceName, versionName,
				android.os.Build.VERSION.RELEASE,
				Locale.getDefault().getLanguage(),
				Locale.getDefault().getCountry());
	}
}
