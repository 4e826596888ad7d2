// Stand-in for Play services' API client (Play services isn't on this host): connects at once; on
// disconnect it takes back the location updates the location stand-in asked of
// android.location.LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Returns void and ignores the API; the library's builder methods return the builder.
         */
        public void addApi(Api api) {
        }

        public void addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        public void addOnConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    public final Context context;
    public final List<LocationListener> locationListeners = new ArrayList<>();
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * Calls onConnected at once, inside connect() and with a null bundle; the library connects
     * asynchronously and calls back later.
     */
    public void connect() {
        connected = true;
        if (callbacks != null) callbacks.onConnected(null);
    }

    public void disconnect() {
        connected = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener listener : locationListeners) manager.removeUpdates(listener);
        locationListeners.clear();
    }

    public boolean isConnected() {
        return connected;
    }
}
