/*
 * Shows short toasts on the activity given at construction. The resource form with gravity
 * resolves its string first and then takes the same positioned path as the text form.
 */
package com.tallavia.SilentCamera;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a short message as a toast, at the default place or at the given gravity and offsets.
 */
public class CustomToast {
    Activity activity;

    public CustomToast(Activity activity) {
        this.activity = activity;
    }

    public void showMessage(int resId) {
        // No gravity is set, so the platform decides where the toast appears.
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(int resId, int gravity, int xOffset, int yOffset) {
        showMessage(activity.getString(resId), gravity, xOffset, yOffset);
    }

    public void showMessage(String message, int gravity, int xOffset, int yOffset) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        // The offsets are in pixels, measured from the edge that gravity picks.
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }
}
