// Stand-in for Google Mobile Ads' ad size (not served here): width and height in dp.
package com.google.android.gms.ads;

public class e_2 {
    public final int width;
    public final int height;

    public e_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
