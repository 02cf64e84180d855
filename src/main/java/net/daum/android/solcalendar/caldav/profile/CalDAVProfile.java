/*
 * Contract for a CalDAV server profile: connection settings, credentials, display labels and a
 * status check. SUPPORTED_PROFILES maps each provider type label to the class that the factory
 * instantiates by reflection. Each such class therefore needs a no-argument constructor.
 */
package net.daum.android.solcalendar.caldav.profile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface CalDAVProfile {

    public static final String TYPE_ICLOUD = "iCloud";
    public static final String TYPE_DAUM = "Daum";
    public static final String TYPE_YAHOO = "Yahoo";
    public static final String TYPE_YAHOOJP = "Yahoo JAPAN";
    public static final String TYPE_USER_CUSTOM = "User Custom";

    /**
     * TYPE_GOOGLE is not a key in SUPPORTED_PROFILES, so isSupportedProvider returns false for it
     * and the factory returns null.
     */
    public static final String TYPE_GOOGLE = "Google";

    /**
     * The double-brace anonymous HashMap holds five entries, and the unmodifiable wrapper makes
     * any put after initialisation throw.
     */
    public static final Map<String, Class<?>> SUPPORTED_PROFILES = Collections.unmodifiableMap(new HashMap<String, Class<?>>() {
        {
            put(TYPE_ICLOUD, AppleCalDAV.class);
            put(TYPE_DAUM, DaumCalDAV.class);
            put(TYPE_YAHOO, YahooCalDAV.class);
            put(TYPE_YAHOOJP, YahooJPCalDAV.class);
            put(TYPE_USER_CUSTOM, CustomCalDAV.class);
        }
    });

    /**
     * A key-set view of the unmodifiable map, so it cannot be changed either.
     */
    public static final Set<String> SUPPORTED_PROVIDERS = SUPPORTED_PROFILES.keySet();

    public boolean getIsAllowedUserAsEmail();

    public String getProtocol();

    public int getPort();

    public String getHost();

    public String getRootPath();

    public String getUser();

    public String getPassword();

    public String getEmailAccountDomain();

    public String getProviderLabel();

    public void setUser(String user);

    public void setPassword(String password);

    public CalDAVProfile clean();

    public int checkStatus();
}
