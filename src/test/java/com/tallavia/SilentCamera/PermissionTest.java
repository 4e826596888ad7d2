/*
 * Tests the permission screen's denied and granted paths. The launch intent is started without
 * being followed, so the test can capture the intent it hands on to the permission screen. That
 * screen is then built under a controller the test keeps, which lets the test pause, stop and
 * restart it as a user does when leaving for app settings and coming back. deny sets the system's
 * rationale answer for both permissions before answering with a denial.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import com.in.app.camcap.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * The two permissions asked for, in the order of the first request.
     */
    static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The user answers "deny" to the last request; "don't ask again" when the system won't ask again. */
    static void deny(PermissionActivity p, boolean askAgain) {
        ShadowPackageManager pm = shadowOf(p.getPackageManager());
        // Passing true means the system will still ask next time; false acts as "don't ask again".
        for (String perm : BOTH) pm.setShouldShowRequestPermissionRationale(perm, askAgain);
        Host.answer(p, PackageManager.PERMISSION_DENIED);
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle(100);
    }

    @Test
    public void deniedItAsksAgainThenSendsToAppSettingsThenGoesToTheCamera() {
        Host.device();
        Context app = RuntimeEnvironment.getApplication();
        // Host.start rather than follow, so the hand-on intent is kept instead of being started.
        Intent next = shadowOf(Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())))
                .getNextStartedActivity();
        ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class, next).setup();
        PermissionActivity p = c.get();
        Host.idle(2000);
        ShadowActivity.PermissionsRequest first = shadowOf(p).getLastRequestedPermission();
        // The first request asks for both permissions at once.
        assertEquals(2, first.requestedPermissions.length);
        deny(p, true);
        // The neutral button asks again and also opens the privacy policy link. That makes two
        // starts, with the system's request read first.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNotSame(first, shadowOf(p).getLastRequestedPermission());
        shadowOf(p).getNextStartedActivity(); // the system's request, once more
        assertEquals(p.getString(R.string.privacy_policy_url), shadowOf(p).getNextStartedActivity().getDataString());
        deny(p, false);
        // After a "don't ask again" denial, the positive button opens this app's details page in
        // Settings, addressed by a package: URI.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(p).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + p.getPackageName(), settings.getDataString());
        // The user leaves for Settings, grants both permissions there, and comes back.
        c.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
        c.restart().start().resume();
        // On return the screen finds the permissions granted and goes on to the camera.
        assertEquals(CameraActivity.class, Host.follow(shadowOf(p).getNextStartedActivity()).getClass());
    }

    @Test
    public void grantedFromTheGalleryItGoesBackToTheGallery() {
        Host.device();
        // A gallery opened in FilterMode on a fresh device still ends on the gallery, once follow
        // has passed through the permission step.
        Intent gallery = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).setAction("FilterMode");
        assertEquals(GalleryActivity.class, Host.follow(gallery).getClass());
    }
}
