package net.daum.mf.tiara;

/**
 * Target URL and service name of a lifecycle log. An empty service name makes the log report the
 * app name instead.
 */
public class TiaraParams {

    private final String url;
    private final String serviceName;

    public TiaraParams(String url, String serviceName) {
        this.url = url;
        this.serviceName = serviceName;
    }

    public static TiaraParams getDefaultTiaraParams() {
        return new TiaraParams(Tiara.DEFAULT_TIARA_URL, null);
    }

    public String getUrl() {
        return url;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * True for null and "".
     */
    public static boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }
}
