// Stand-in for Play services' availability check (not served here): the stand-ins are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /** 0: SUCCESS, the services are available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
