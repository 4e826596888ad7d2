// Stand-in for Google Mobile Ads' ad listener (no ad network on this host).
package com.google.android.gms.ads;

/**
 * Only onAdLoaded, of the library's callbacks.
 */
public class AdListener {
    public void onAdLoaded() {
    }
}
