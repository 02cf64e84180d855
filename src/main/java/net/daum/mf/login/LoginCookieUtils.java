package net.daum.mf.login;

import android.webkit.CookieManager;

/**
 * Cookies of the signed-in session, as the app's web views keep them for the sign-in host.
 */
public final class LoginCookieUtils {

	static final String LOGIN_COOKIE_URL = "https://login.example/";

	private LoginCookieUtils() {
	}

	/**
	 * "name=value; name=value", or null when nobody is signed in.
	 */
	public static String getLoginCookies() {
		return CookieManager.getInstance().getCookie(LOGIN_COOKIE_URL);
	}
}
