// Stand-in for Play services' fused location API (Play services isn't on this host): the request is
// handed on to android.location.LocationManager: GPS and network for high accuracy, else network.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    /** Requests location updates for the listener while the client stays connected. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, listener, Looper.getMainLooper());
        }
        // Network is always requested too, so high accuracy gives separate GPS and network fixes,
        // not fused ones.
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.interval, 0, listener, Looper.getMainLooper());
        client.locationListeners.add(listener);
    }
}
