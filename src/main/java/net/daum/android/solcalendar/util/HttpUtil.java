package net.daum.android.solcalendar.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * GET of a web API's reply for callers that take a failure as no reply.
 */
public final class HttpUtil {
    private HttpUtil() {
    }

    /**
     * The body, or null when the request fails or the status is not 200.
     */
    public static String fetch(URL url) {
        try {
            return SimpleHttpUtil.openAsString(url);
        } catch (IOException e) {
            Logger.warn("fetch failed: " + url + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The body at a URL given as text, or null when the URL is malformed or the request fails.
     */
    public static String get(String url) {
        try {
            return fetch(new URL(url));
        } catch (MalformedURLException e) {
            Logger.warn("bad url: " + url);
            return null;
        }
    }
}
