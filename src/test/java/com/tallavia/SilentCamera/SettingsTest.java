/*
 * Drives the settings screen the way a user reaches it, from the camera, and checks both what each
 * row shows and what the camera later does with the stored value. Robolectric does not move
 * activities through their lifecycle by itself, so next, back and close replay it. The leaving
 * activity is paused and stopped before the started intent is launched. On return, the finished
 * one is destroyed while the one beneath restarts, resumes and regains focus. Settings reach the
 * camera through stored preferences, read back here through prefs and the app object.
 */
package com.tallavia.SilentCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.j;
import com.in.app.camcap.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Starts what the activity just asked for; the OS moves the activity to the back. */
    static Activity next(Activity from) {
        // getNextStartedActivity takes the oldest recorded intent off the queue, so each call
        // consumes one start and a second call sees the next one.
        Intent i = shadowOf(from).getNextStartedActivity();
        // The source is paused and stopped before the new activity starts, the order the platform
        // uses when one activity covers another.
        Host.controller(from).pause().stop();
        return Host.start(i);
    }

    static SettingsActivity open(CameraActivity cam) {
        cam.settingsButton.performClick();
        return (SettingsActivity) next(cam);
    }

    /** The finished activity goes; the one below it comes to the front again. */
    static void back(Activity from, Activity to) {
        // Asserting first means a screen that did not finish fails here, rather than the lifecycle
        // being replayed over an activity that is still live.
        assertTrue(from.isFinishing());
        Host.controller(from).pause().stop().destroy();
        // The lower activity goes through the return path (restart, start, resume) and then gains
        // window focus, so work tied to any of those steps has run before the caller looks at it.
        Host.controller(to).restart().start().resume().windowFocusChanged(true);
        Host.idle(100);
    }

    /** The return button closes settings. */
    static void close(SettingsActivity s, CameraActivity cam) {
        s.findViewById(R.id.imageButtonReturn).performClick();
        back(s, cam);
    }

    @Test
    public void rowsStoreShowTheirValueAndTheCameraShootsWithThem() {
        CameraActivity cam = (CameraActivity) Host.launch();
        SettingsActivity s = open(cam);
        s.findViewById(R.id.linearLayoutBurst).performClick();
        Dialog burst = s.burstDialog;
        burst.findViewById(R.id.countRadioButton3).performClick();
        SeekBar speed = burst.findViewById(R.id.speedSeekBar);
        speed.setProgress(4);
        burst.findViewById(R.id.okButton).performClick();
        Host.idle(100);
        // The label pins the mapping: the third radio button means 10 shots, and seek position 4
        // means one shot every 1/5 second.
        assertEquals("10 " + s.getString(R.string.count) + " [1/5" + s.getString(R.string.sec) + "]", s.burstText.getText().toString());
        // Host.pick chooses an item by index from the list the row opens. The labels below show
        // that timer index 0 is 3 seconds, aspect index 3 is 1:1, volume key index 1 is zoom and
        // notification index 2 is off.
        Host.pick(s, R.id.linearLayoutTimer, 0);
        Host.pick(s, R.id.linearLayoutAspect, 3);
        Host.pick(s, R.id.linearLayoutVolumeKey, 1);
        Host.pick(s, R.id.linearLayoutNotification, 2);
        assertEquals("3 " + s.getString(R.string.second), s.timerText.getText().toString());
        assertEquals(s.getString(R.string.zoom), s.volumeKeyText.getText().toString());
        assertEquals(s.getString(R.string.aspect_11), s.aspectText.getText().toString());
        assertEquals(s.getString(R.string.off), s.notificationText.getText().toString());
        // Each of these rows toggles a switch that starts off, so one click turns each on, as the
        // later checks on the camera's app object confirm.
        s.findViewById(R.id.linearLayoutTouchShutter).performClick();
        s.findViewById(R.id.linearLayoutVibration).performClick();
        s.findViewById(R.id.linearLayoutMirror).performClick();
        s.findViewById(R.id.linearLayoutNightMode).performClick();
        Host.idle(100);
        // The instance is fetched again from the controller, so the checks read the activity it
        // holds after night mode changed.
        s = (SettingsActivity) Host.controller(s).get();
        assertTrue(s.nightModeSwitch.isChecked() && s.mirrorSwitch.isChecked() && s.app.launchPending);
        s.findViewById(R.id.imageButtonReturn).performClick();
        // With a launch pending, the return button starts a new camera activity through the
        // application, so the intent is read from the application's shadow and followed.
        CameraActivity cam2 = (CameraActivity) Host.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        App app = cam2.app;
        // Timer index 0 is stored as 3 seconds and the "off" notification choice as 0.
        assertEquals(3, app.timerCount);
        assertEquals(0, app.notification);
        assertTrue(app.touchShutter && app.vibration && app.mirror);
        cam2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)); // zooms, doesn't shoot
        cam2.modeButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        cam2.shutterButton.performClick();
        Host.focus(cam2);
        // Fourteen frames cover the burst of ten plus the frames skipped after focusing.
        Host.frames(cam2, 14);
        assertTrue(Host.await(() -> Host.preview(cam2).shutterState == 0, 20000));
        File[] shots = new File(app.selectedPath).listFiles();
        // Exactly ten files shows the burst count was used and the volume key added no shot.
        // Decoding only the bounds, equal sides show the 1:1 aspect.
        assertEquals(10, shots.length);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shots[0].getPath(), o);
        assertEquals(o.outWidth, o.outHeight);
    }

    @Test
    public void geoTagWaitsForLocationPermissionAndResetRestoresDefaults() {
        CameraActivity cam = (CameraActivity) Host.launch();
        SettingsActivity s = open(cam);
        s.findViewById(R.id.linearLayoutGeoTag).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        Host.answer(s, PackageManager.PERMISSION_DENIED);
        // A denial leaves both the switch and the stored geoTag value off.
        assertFalse(s.geoTagSwitch.isChecked() || s.prefs.get("geoTag", false));
        s.findViewById(R.id.linearLayoutGeoTag).performClick();
        Host.allow(s);
        assertTrue(s.geoTagSwitch.isChecked());
        Host.pick(s, R.id.linearLayoutAspect, 2);
        close(s, cam);
        // Back on the camera, the geotag icon and aspect index 2 reflect the new settings.
        assertEquals(View.VISIBLE, cam.findViewById(R.id.imageViewGeoTag).getVisibility());
        assertEquals(2, cam.app.aspect);
        s = open(cam);
        // Reset asks for confirmation first, and only the positive button restores the defaults.
        s.findViewById(R.id.linearLayoutReset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertEquals(s.getString(R.string.aspect_169), s.aspectText.getText().toString());
        close(s, cam);
        // Defaults hide the geotag icon (INVISIBLE, not GONE) and set aspect back to index 0,
        // shown as 16:9.
        assertEquals(View.INVISIBLE, cam.findViewById(R.id.imageViewGeoTag).getVisibility());
        assertEquals(0, cam.app.aspect);
    }

    @Test
    public void linkRowsStartTheirIntentsAndNewLabelsGoOnceOpened() throws Exception {
        CameraActivity cam = (CameraActivity) Host.launch();
        assertEquals(View.VISIBLE, cam.newLabelView.getVisibility());
        SettingsActivity s = open(cam);
        ShadowActivity ss = shadowOf(s);
        s.findViewById(R.id.linearLayoutRate).performClick();
        // Rate opens the store page for this package, Report a mail intent, Share sends shareUrl
        // as text, and the policy row opens the URL resource.
        assertEquals("market://details?id=" + s.getPackageName(), ss.getNextStartedActivity().getDataString());
        s.findViewById(R.id.linearLayoutReport).performClick();
        assertEquals("mailto:", ss.getNextStartedActivity().getDataString());
        s.findViewById(R.id.linearLayoutShare).performClick();
        assertEquals(s.shareUrl, ss.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        s.findViewById(R.id.linearLayoutPrivacyPolicy).performClick();
        assertEquals(s.getString(R.string.privacy_policy_url), ss.getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, s.silentVideoNewLabel.getVisibility());
        for (int row : new int[] {R.id.linearLayoutSilentVideo, R.id.linearLayoutTextScanner,
                R.id.linearLayoutQrCodeReader, R.id.linearLayoutArtFilter, R.id.linearLayoutLinkCamera}) {
            s.findViewById(row).performClick();
            // Each promoted app row hands its intent to the store app, named by package.
            assertEquals("com.android.vending", ss.getNextStartedActivity().getPackage());
        }
        s.findViewById(R.id.linearLayoutPremiumEdition).performClick();
        assertEquals(PurchaseActivity.class.getName(), ss.getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming refreshes the new labels, which go once their rows have been
        // opened.
        Host.controller(s).pause().resume();
        assertEquals(View.GONE, s.silentVideoNewLabel.getVisibility());
        assertEquals(View.GONE, s.premiumNewLabel.getVisibility());
        // testPurchases is static, so this purchase would leak into later tests; the finally block
        // clears it whatever fails.
        BillingClient.testPurchases.add(new j("{\"productId\":\"ad_block_annually_980\"}", ""));
        try {
            close(s, cam);
            assertEquals(View.GONE, cam.newLabelView.getVisibility());
            s = open(cam);
            shadowOf(s).clearNextStartedActivities();
            s.findViewById(R.id.linearLayoutPremiumEdition).performClick();
            // With the purchase owned, the premium row starts nothing and its switch shows
            // checked.
            assertNull(shadowOf(s).getNextStartedActivity());
            assertTrue(s.premiumSwitch.isChecked());
        } finally {
            BillingClient.testPurchases.clear();
        }
    }

    /**
     * Clicks the first entry whose label equals folder, passing its position as both position and
     * id. When nothing matches it does nothing, so a later check on the path fails instead.
     */
    static void go(FilePathActivity f, String folder) {
        ListView list = f.listView;
        for (int i = 0; i < list.getCount(); i++) {
            if (folder.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
    }

    /** The host's part: a phone with an SD card, whose app folder comes second. */
    @Implements(className = "android.app.ContextImpl")
    public static class CardSlot extends ShadowContextImpl {
        /**
         * Static because Robolectric builds the shadow itself. The test sets it before launch;
         * until then the card entry is null.
         */
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // Keeps the emulated primary folder first and puts the card second.
            return new File[] {super.getExternalFilesDirs(type)[0], card};
        }
    }

    @Test
    @Config(shadows = CardSlot.class)
    public void folderPickerBrowsesSavesResetsAndAsksBeforeTheSdCard() {
        File sd = CardSlot.card = ShadowEnvironment.addExternalDir("card");
        CameraActivity cam = (CameraActivity) Host.launch();
        String root = Environment.getExternalStorageDirectory().getPath();
        File trips = new File(root, "DCIM/Trips");
        File old = new File(root, "Old");
        // mkdirs returns false for a folder that already exists, so this needs fresh storage.
        assertTrue(trips.mkdirs() && old.mkdirs());
        SettingsActivity s = open(cam);
        s.findViewById(R.id.linearLayoutSavePath).performClick();
        FilePathActivity f = (FilePathActivity) next(s);
        // The picker opens one level below root, so ".." reaches root.
        go(f, "..");
        assertEquals(root, f.pathText.getText().toString());
        go(f, "DCIM");
        go(f, "Trips");
        go(f, "..");
        go(f, "Trips");
        // button1 saves the shown folder and confirms with the path_change toast.
        f.findViewById(R.id.button1).performClick();
        assertEquals(f.getString(R.string.path_change), ShadowToast.getTextOfLatestToast());
        back(f, s);
        assertEquals(trips.getPath(), s.savePathText.getText().toString());
        close(s, cam);
        cam.shutterButton.performClick();
        Host.focus(cam);
        Host.frames(cam, 4);
        assertTrue(Host.await(() -> Host.preview(cam).shutterState == 0, 10000));
        // A single shot landing in Trips shows the camera now saves there.
        assertEquals(1, trips.list().length);

        s = open(cam);
        s.findViewById(R.id.linearLayoutSavePath).performClick();
        f = (FilePathActivity) next(s);
        go(f, "Old");
        // Old is deleted after it was opened in the picker, so saving it fails with path_error.
        assertTrue(old.delete());
        f.findViewById(R.id.button1).performClick();
        assertEquals(f.getString(R.string.path_error), ShadowToast.getTextOfLatestToast());
        // button3 resets the save path to the default In Camera folder under root.
        f.findViewById(R.id.button3).performClick();
        assertEquals(root + "/In Camera", s.prefs.get("path", ""));
        f.findViewById(R.id.linearLayoutSdCard).performClick();
        f.findViewById(R.id.button1).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        Button ok = consent.findViewById(R.id.buttonPositive);
        // Choosing the card shows a consent dialog; OK stays disabled and the picker stays open
        // until the agree box is checked.
        assertFalse(ok.isEnabled() || f.isFinishing());
        ((CheckBox) consent.findViewById(R.id.checkBoxAgree)).setChecked(true);
        ok.performClick();
        // After consent the stored path lies on the card and the picker finishes.
        assertTrue(s.prefs.get("path", "").startsWith(sd.getPath()));
        assertTrue(f.isFinishing());
    }
}
