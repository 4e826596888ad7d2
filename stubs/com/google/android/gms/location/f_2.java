// Stand-in for Play services' location services (not served here): the fused location request is
// handed on to android.location.LocationManager: GPS and network for high accuracy, else network.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

public class f_2 {
    /** The location API, for the client builder. */
    public static final com.google.android.gms.common.api.a_2 c = new com.google.android.gms.common.api.a_2();
    /** The fused location API. */
    public static final f_2 d = new f_2();

    /** Requests location updates for the listener while the client stays connected. */
    public void a(com.google.android.gms.common.api.f_2 client, LocationRequest request, e_2 listener) {
        LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        if (request.priority == 100) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, listener, Looper.getMainLooper());
        }
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0, listener, Looper.getMainLooper());
        client.locationListeners.add(listener);
    }
}
