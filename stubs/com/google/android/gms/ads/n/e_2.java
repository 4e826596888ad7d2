// Stand-in for Google Mobile Ads' publisher banner view (not served here): the placeholder ad of
// AdView, in the size it is given.
package com.google.android.gms.ads.n;

import android.content.Context;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.b_2;

public class e_2 extends AdView {
    private b_2 listener;

    public e_2(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
    }

    public void setAdSizes(com.google.android.gms.ads.e_2... sizes) {
        float density = getResources().getDisplayMetrics().density;
        setMinWidth((int) (sizes[0].width * density));
        setMinHeight((int) (sizes[0].height * density));
    }

    public void setAdListener(b_2 listener) {
        this.listener = listener;
    }

    /** Loads the ad and tells the listener. */
    public void a(d_2 request) {
        loadAd(null);
        if (listener != null) listener.d();
    }

    public void a() {
        destroy();
    }

    public void b() {
        pause();
    }

    public void c() {
        resume();
    }
}
