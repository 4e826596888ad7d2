// Stand-in for Play services' connection result (Play services isn't on this host): the stand-in
// client never fails.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
