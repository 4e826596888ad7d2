// Stand-in for Google Mobile Ads' ad request (not served here): the placeholder ad needs no targeting.
package com.google.android.gms.ads;

public class AdRequest {
}
