// Stand-in for Play services' API client (not served here): connects at once; on disconnect it
// takes back the location updates the location stand-in asked of android.location.LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class f_2 {
    /** Connection callbacks. */
    public interface b_2 {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    /** Connection failure listener. */
    public interface c_2 {
        void onConnectionFailed(com.google.android.gms.common.b_2 result);
    }

    /** Builder. */
    public static class a_2 {
        private final Context context;
        private b_2 callbacks;

        public a_2(Context context) {
            this.context = context;
        }

        public void a(com.google.android.gms.common.api.a_2 api) {
        }

        public void a(b_2 callbacks) {
            this.callbacks = callbacks;
        }

        public void a(c_2 listener) {
        }

        public f_2 a() {
            return new f_2(context, callbacks);
        }
    }

    public final Context context;
    public final List<LocationListener> locationListeners = new ArrayList<>();
    private final b_2 callbacks;
    private boolean connected;

    f_2(Context context, b_2 callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** Connects. */
    public void a() {
        connected = true;
        if (callbacks != null) callbacks.onConnected(null);
    }

    /** Disconnects. */
    public void b() {
        connected = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener listener : locationListeners) manager.removeUpdates(listener);
        locationListeners.clear();
    }

    /** Whether it is connected. */
    public boolean d() {
        return connected;
    }
}
