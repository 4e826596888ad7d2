// Stand-in for Play services' location request (Play services isn't on this host): interval and
// priority.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3600000;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Interval in milliseconds. */
    public void setInterval(long millis) {
        interval = millis;
    }

    /**
     * Setters return void; the library's return the request for chaining.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
