// Stand-in for Google Play services location (not served by any registry): how often and how precisely
// LocationClient asks the platform for updates.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long interval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** The platform's minimum time between updates is the interval already; no separate cap. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
