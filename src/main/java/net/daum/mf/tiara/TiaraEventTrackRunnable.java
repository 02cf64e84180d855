/*
 * Sends one tracking GET request and keeps the cookies the server returns. It builds the outgoing
 * Cookie header from app-named entries in a private SharedPreferences file, plus login cookies
 * when stored cookies exist. On an HTTP 200 it rewrites two entries from the Set-Cookie headers:
 * joined name=value pairs, and the raw header strings. It also copies an RUID cookie into the
 * WebView CookieManager so pages share that value. The TiaraManager singleton must already hold an
 * application context and an app name before run is called.
 */
package net.daum.mf.tiara;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;

import net.daum.mf.common.net.WebClient;
import net.daum.mf.common.net.impl.Cookie;
import net.daum.mf.login.LoginCookieUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpStatus;

class TiaraEventTrackRunnable implements Runnable {
    private static Log log = LogFactory.getLog(TiaraEventTrackRunnable.class);

    private String requestUrl;

    /**
     * The Java literal is two backslash characters. They are appended after every raw header, the
     * last one included.
     */
    static final String WEB_TRANSFER_DELIMITER = "\\\\";

    private int priority;
    private String ruid;

    public TiaraEventTrackRunnable() {
    }

    public TiaraEventTrackRunnable(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    @Override
    public void run() {
        try {

            if (log.isDebugEnabled()) {
                log.debug(requestUrl);
            }

            WebClient client = new WebClient();

            SharedPreferences preference = TiaraManager.getInstance().getApplicationContext()
                    .getSharedPreferences("net.daum.android.tiara", Activity.MODE_PRIVATE);

            String cookieName = TiaraManager.getInstance().getAppName() + "Cookies";
            String webTransferCookieName = TiaraManager.getInstance().getAppName() + "WebTransferCookies";

            String preCookie = preference.getString(cookieName, "");
            String loginCookie = LoginCookieUtils.getLoginCookies();

            // Login cookies are added only when stored cookies also exist. With no stored cookies,
            // the request goes out with an empty cookie string.
            if (!TextUtils.isEmpty(preCookie)
                    && !TextUtils.isEmpty(loginCookie)) {
                preCookie = String.format("%s; %s", loginCookie, preCookie);
            }

            if (client.requestGetWithCookie(requestUrl, preCookie) && client.getStatusCode() == HttpStatus.SC_OK) {
                log.debug("Success to request a event track");

                Header[] allHeaders = client.getHeaders("Set-Cookie");

                StringBuilder sbWebTransferCookies = new StringBuilder();
                StringBuilder sbCookies = new StringBuilder();
                // An empty header array writes empty strings to both entries, which clears
                // whatever was stored before.
                for (Header header : allHeaders) {

                    /**
                     * 쿠키 값이 없을 경우 저장하는 쿠키에서 제외한다.
                     */
                    Cookie cookie = Cookie.parseCookie(header.getValue());
                    String cookieValue = cookie.getValue();
                    if (!TiaraParams.isEmptyString(cookieValue)) {
                        sbCookies.append(cookie.getName() + "=" + cookie.getValue() + "; ");
                    /*
                    * 동시에 강제로 브라우져의 암묵적 쿠키에 전달한다.
					*/
                        setRuidCookie(cookie, header.getValue());
                    }

                    // Raw headers are kept even when their value is empty. Those same headers are
                    // left out of the name=value list.
                    sbWebTransferCookies.append(header.getValue());
                    sbWebTransferCookies.append(WEB_TRANSFER_DELIMITER);
                }

                String cookiesStr = sbCookies.toString();
                String webTransferCookiesStr = sbWebTransferCookies.toString();

                // Removes the trailing separator, so "a=1; b=2; " becomes "a=1; b=2". An empty
                // builder stays empty.
                if (cookiesStr.length() > 2) {
                    cookiesStr = cookiesStr.substring(0, cookiesStr.length() - 2);
                }

                SharedPreferences.Editor edit = preference.edit();
                edit.putString(cookieName, cookiesStr);
                edit.putString(webTransferCookieName, webTransferCookiesStr);
                // commit writes to disk synchronously before run returns.
                edit.commit();

            } else {
                log.debug("Failed to request a event track");
            }
        } catch (IllegalStateException e) {
            log.error(null, e);
        } catch (Exception e) {
            log.error(null, e);
        }
    }

    /**
     * RUID 쿠키를 브라우져의 쿠키값에도 수동으로 설정을 해준다.
     *
     * @param cookie
     * @param cookieString
     */
    private void setRuidCookie(Cookie cookie, String cookieString) {

        if (cookie == null) {
            return;
        }

        String name = cookie.getName();
        String domain = cookie.getDomain();
        // Only a cookie named RUID (any letter case) that carries a domain is copied.
        if (domain == null || name == null || !name.equalsIgnoreCase("RUID")) {
            return;
        }

        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        if (cookie.isSecure()) {
            domain = "https://" + domain;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(domain, cookieString);
    }


    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }


    public String getRuid() {
        return ruid;
    }

    public void setRuid(String ruid) {
        this.ruid = ruid;
    }

}
