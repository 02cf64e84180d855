/*
 * Builds CalDAVProfile instances from a provider type label or from a custom URI. get keeps one
 * cached instance per type in a WeakHashMap, creating it lazily by reflection. The create
 * overloads return new instances that the caller owns.
 */
package net.daum.android.solcalendar.caldav.profile;

import android.net.Uri;

import java.util.WeakHashMap;

import net.daum.android.solcalendar.util.DebugUtils;

public class CalDAVProfileFactory {
    private static WeakHashMap<String, CalDAVProfile> profiles = null;

    public final static CalDAVProfile get(final String type) {
        if (isSupportedProvider(type)) {
            if (profiles == null) {
                profiles = new WeakHashMap<String, CalDAVProfile>();
            }

            try {
                // Both conditions are checked because a WeakHashMap entry can still be present
                // with a null value.
                if (!profiles.containsKey(type) || profiles.get(type) == null) {
                    CalDAVProfile profile = (CalDAVProfile) CalDAVProfile.SUPPORTED_PROFILES.get(type).newInstance();
                    profiles.put(type, profile);
                    return profile;
                } else {
                    // The cached instance is shared, so this clean also clears the user and
                    // password for any caller that still holds it.
                    return ((CalDAVProfile) profiles.get(type)).clean();
                }
            } catch (Exception e) {
                DebugUtils.e(CalDAVProfileFactory.class.getSimpleName(), e);
            }
        }

        return null;
    }

    public final static CalDAVProfile create(final String user, final String type) {
        CalDAVProfile profile = null;

        try {
            // get only supplies the class, and a fresh instance is made from it so that
            // credentials set here do not touch the cached one. An unsupported type makes get
            // return null; the resulting exception is caught and null is returned.
            profile = (CalDAVProfile) get(type).getClass().newInstance();
            profile.setUser(user);
        } catch (Exception e) {
            profile = null;
        }

        return profile;
    }

    /**
     * Builds a custom profile directly, without using the cache or the type map.
     */
    public final static CalDAVProfile create(final String user, final Uri uri) {
        CustomCalDAV profile = new CustomCalDAV();
        profile.setUser(user);
        profile.setUri(uri);

        return profile;
    }

    public final static CalDAVProfile create(final String user, final String password, final String type) {
        final CalDAVProfile profile = create(user, type);
        if (profile != null) {
            profile.setPassword(password);
        }

        return profile;
    }

    public final static boolean isSupportedProvider(final String providerName) {
        return CalDAVProfile.SUPPORTED_PROFILES.containsKey(providerName);
    }
}
