package net.daum.mf.common.net.impl;

import android.text.TextUtils;

import java.net.HttpCookie;
import java.util.List;

/**
 * One cookie read from a Set-Cookie header value, e.g. "RUID=abc; Domain=.example.com; Secure".
 */
public class Cookie {
	private final String name;
	private final String value;
	private final String domain;
	private final boolean secure;

	private Cookie(String name, String value, String domain, boolean secure) {
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.secure = secure;
	}

	/**
	 * Returns the first cookie of the header value, or null when it is empty or not a cookie.
	 */
	public static Cookie parseCookie(String setCookieValue) {
		if (TextUtils.isEmpty(setCookieValue)) {
			return null;
		}
		try {
			List<HttpCookie> cookies = HttpCookie.parse(setCookieValue);
			if (cookies.isEmpty()) {
				return null;
			}
			HttpCookie cookie = cookies.get(0);
			return new Cookie(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getSecure());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The Domain attribute as sent (a leading dot is kept), or null without one.
	 */
	public String getDomain() {
		return domain;
	}

	public boolean isSecure() {
		return secure;
	}
}
