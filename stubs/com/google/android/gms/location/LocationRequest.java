/*
 * The setters only store their values, with no getters and no range checks, unlike the Play
 * services class.
 */
package com.google.android.gms.location;

/** Stand-in for a fused location request (see garteto.LocationServices): how often, how exact. */
public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval;
    private long fastestInterval;
    private int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
