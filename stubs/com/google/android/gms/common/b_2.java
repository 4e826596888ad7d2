// Stand-in for Play services' connection result (not served here): the stand-in client never fails.
package com.google.android.gms.common;

public class b_2 {
}
