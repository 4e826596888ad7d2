// Stand-in for Play services' location request (not served here): interval and priority.
package com.google.android.gms.location;

public class LocationRequest {
    long interval = 3600000;
    int priority = 102;

    public static LocationRequest o() {
        return new LocationRequest();
    }

    /** Interval in milliseconds. */
    public void h(long millis) {
        interval = millis;
    }

    /** Priority: 100 high accuracy, 102 balanced. */
    public void a(int priority) {
        this.priority = priority;
    }
}
