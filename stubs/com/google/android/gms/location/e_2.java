// Stand-in for Play services' location listener (not served here): an android.location listener,
// so that android.location.LocationManager can call it.
package com.google.android.gms.location;

import android.location.LocationListener;

public interface e_2 extends LocationListener {
}
