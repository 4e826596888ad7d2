// Stand-in for Google Mobile Ads' publisher ad request (not served here): the placeholder needs no targeting.
package com.google.android.gms.ads.n;

public class d_2 {
}
