// Stand-in for Google Mobile Ads' ad listener (not served here).
package com.google.android.gms.ads;

public class b_2 {
    /** The ad has loaded. */
    public void d() {
    }
}
