// Stand-in for Play services' location listener (Play services isn't on this host): an
// android.location listener, so that android.location.LocationManager can call it.
package com.google.android.gms.location;

/**
 * The library's interface extends nothing.
 */
public interface LocationListener extends android.location.LocationListener {
}
