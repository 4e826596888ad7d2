/*
 * Filtering returns a mutable copy in the input's config and never alters the input.
 */
package host;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for GPUImage's GPU renderer (host part: this host has no GPU/EGL). Offscreen filtering
 * returns a copy of the bitmap, unfiltered. The no-arg form hands its image on to this one.
 */
@Implements(GPUImage.class)
public class ShadowGPUImage {
    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig(), true);
    }
}
