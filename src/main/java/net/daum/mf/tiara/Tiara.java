/*
 * Holds constants for Tiara tracking: preference names and keys, the tracker host, cookie domain
 * and URL formats, the parts of a param1 value, and log type labels. The private constructor stops
 * anyone from creating an instance.
 */
package net.daum.mf.tiara;

/**
 * Tiara 관련 상수를 모아 놓은 클래스.
 *
 */
public final class Tiara {

    public static final String TIARA_PREFERENCE_NAME = "net.daum.android.tiara";

    public static final String TIARA_CAMPAIGN_TE1 = "campaign";
    public static final String TIARA_CAMPAIGN_PREFERENCE_NAME_TE2 = "net.daum.android.tiara.campaign.te2";
    public static final String TIARA_CAMPAIGN_PREFERENCE_NAME_TE3 = "net.daum.android.tiara.campaign.te3";

    public static final String TIARA_HOST = "track.tracker.example";
    public static final String TIARA_COOKIE_DOMAIN = ".tracker.example";
    /**
     * The single %s is filled through String.format with the url query value.
     */
    public static final String TIARA_PATH_FMT = "/queen/footsteps?url=%s";
    /**
     * Joins the host and the path format at compile time, so the full http URL still needs one %s
     * argument.
     */
    public static final String TIARA_URL_FMT = "http://" + TIARA_HOST + TIARA_PATH_FMT;

    public static final String DEFAULT_TIARA_URL = "http://track.mobileapp.example/";

    public static final String TIARA_PARAM1_PREFIX = "MO";

    public static final String TIARA_PARAM1_SUFFIX = "tiara";

    /**
     * Preference key under which the param1 value is stored.
     */
    public static final String PREFERENCE_KEY_TIARA_PARAM1 = "tiara.param1";

    public static final String TIARA_LOG_TYPE_LIVE = "LIVE";

    public static final String TIARA_LOG_TYPE_EXIT = "EXIT";

    public static final String TIARA_LOG_TYPE_UPDATE = "UPDATE";

    public static final String TIARA_LOG_TYPE_DOWNLOAD = "DOWNLOAD";

    @SuppressWarnings("unused")
    private Tiara() {
    }
}
