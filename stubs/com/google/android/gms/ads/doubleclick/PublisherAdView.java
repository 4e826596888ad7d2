// Stand-in for Google Mobile Ads' publisher banner view (no ad network on this host): the
// placeholder ad of AdView, in the size it is given.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {
    private AdListener listener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
    }

    public void setAdSizes(AdSize... sizes) {
        // Only the first size counts, set as a minimum in pixels (dp times density); the library
        // serves any of the sizes.
        float density = getResources().getDisplayMetrics().density;
        setMinWidth((int) (sizes[0].width * density));
        setMinHeight((int) (sizes[0].height * density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads the ad and tells the listener. */
    public void loadAd(PublisherAdRequest request) {
        super.loadAd(null);
        if (listener != null) listener.onAdLoaded();
    }
}
