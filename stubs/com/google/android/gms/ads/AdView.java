// Stand-in for Google Mobile Ads' banner view (not served here): no ad network, so a loaded ad
// is a plain text saying that it is a placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here; the library's AdView is a ViewGroup.
 */
public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setGravity(Gravity.CENTER);
        setText("Placeholder ad");
    }

    public void destroy() {
        setText(null);
    }

    // A placeholder has no refresh to stop or restart.
    public void pause() {
    }

    public void resume() {
    }
}
