/*
 * The two constructors serve two uses. The no-argument one only builds the request objects. The
 * other stores an activity and a frame for loadAd(), which puts a new ad view in that frame and
 * loads it with the request held by App. destroyAd() frees the view made by the last loadAd().
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The app's ad requests (the no-argument form, for App) and a native ad shown in a frame of an
 * activity.
 */
public class NativeAdLoader {
    AdRequest adRequest;
    PublisherAdRequest publisherAdRequest;
    Activity activity;
    int frameId;
    AdView adView;

    NativeAdLoader() {
        adRequest = new AdRequest();
        publisherAdRequest = new PublisherAdRequest();
    }

    NativeAdLoader(Activity activity, int frameId) {
        this.activity = activity;
        this.frameId = frameId;
    }

    void loadAd() {
        ViewGroup frame = activity.findViewById(frameId);
        adView = new AdView(activity);
        // The frame is cleared first, so repeated loads leave a single ad view in it.
        frame.removeAllViews();
        frame.addView(adView);
        // Uses the application's shared request; this object's own request fields stay null when
        // it is built with this constructor.
        adView.loadAd(((App) activity.getApplication()).adRequest);
    }

    void destroyAd() {
        if (adView != null) adView.destroy();
    }
}
