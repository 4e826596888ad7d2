// Stand-in for Google Mobile Ads' publisher ad request (no ad network on this host): the placeholder needs no targeting.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
}
