/*
 * Robolectric test: Host.launch() runs the app from its launcher entry and returns the activity in
 * front. That activity must be a CameraActivity that is not finishing, with an open camera and a
 * visible shutter button.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.in.app.camcap.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherGoesThroughPermissionScreenToCameraWithOverlay() {
        Activity front = Host.launch();
        assertEquals(CameraActivity.class, front.getClass());
        assertFalse(front.isFinishing());
        CameraActivity camera = (CameraActivity) front;
        assertNotNull(camera.camera);
        View shutter = front.findViewById(R.id.imageButtonShutter);
        // isShown() also needs every parent to be visible, so this checks that the overlay is on
        // screen, not just the button.
        assertTrue(shutter.isShown());
    }
}
