// Stand-in for Fabric (not served here): the kits it is given send nothing, so there is nothing to start.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    /**
     * Empty here, while Fabric's own with starts the given kits.
     */
    public static void with(Context context, Crashlytics kit) {
    }
}
