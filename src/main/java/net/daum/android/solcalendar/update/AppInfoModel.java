/*
 * Plain data holder for the parsed app-information response, plus the JSON key names that
 * AppInfoDao reads. versionInfo and weatherApi are created eagerly, so parsing can assign their
 * fields directly, and a model that fails partway still has both sub-objects.
 */
package net.daum.android.solcalendar.update;

public final class AppInfoModel {

    public static final String DATA = "data";

    public static final String VERSION_INFO = "versionInfo";
    public static final String AVAILABLE_MARKETS = "availableMarkets";
    public static final String CRITICAL_UPDATE = "criticalUpdate";
    public static final String LATEST_VERSION_CODE = "latestVersionCode";
    public static final String LATEST_VERSION_STRING = "latestVersionString";
    public static final String UPDATE_URL = "updateUrl";
    public static final String UPDATE_WEB_URL = "updateWebUrl";

    public static final String WEATHER_API = "weatherApi";
    public static final String ENABLE_KOREA = "korea";
    public static final String ENABLE_GLOBAL = "global";

    public VersionInfo versionInfo = new VersionInfo();
    public WeatherApi weatherApi = new WeatherApi();

    public static class WeatherApi {
        /**
         * Both switches stay false unless the response sets them with "on".
         */
        public boolean korea = false;
        public boolean global = false;

    }

    public static class VersionInfo {
        /**
         * Holds the availableMarkets value as a single raw string; nothing here splits it.
         */
        public String availableMarket;
        public boolean criticalUpdate = false;
        public String latestVersionCode;
        public String latestVersionString;
        public String updateUrl;
        public String updateWebUrl;
    }
}
